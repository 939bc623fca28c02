/* Stand-in for Bukkit's org.bukkit.permissions.Permission (host API for building and running the plug-in without a server). */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final Map<String, Boolean> children = new LinkedHashMap<>();
    /**
     * The default cannot change after construction, since this stub has no setDefault, which
     * Bukkit's Permission offers.
     */
    private PermissionDefault defaultValue = DEFAULT_PERMISSION;
    private String description;

    public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description == null ? "" : description;
        if (defaultValue != null) this.defaultValue = defaultValue;
        if (children != null) children.forEach((k, v) -> this.children.put(k.toLowerCase(Locale.ROOT), v));
    }

    public String getName() { return name; }
    public Map<String, Boolean> getChildren() { return children; }
    public PermissionDefault getDefault() { return defaultValue; }

    @Override public String toString() { return "Permission{" + name + "," + defaultValue + "}"; }
}
