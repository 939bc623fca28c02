/* Stand-in for Bukkit's org.bukkit.permissions.PermissionAttachment (host API for building and running the plug-in without a server). */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    /**
     * The plugin is ignored here, while Bukkit rejects a null or disabled one.
     */
    public PermissionAttachment(Plugin plugin, Permissible permissible) {
        this.permissible = permissible;
    }

    public synchronized Map<String, Boolean> getPermissions() { return new LinkedHashMap<>(permissions); }
    public synchronized void setPermission(String name, boolean value) { permissions.put(name.toLowerCase(Locale.ROOT), value); }
    public synchronized void unsetPermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }
    public boolean remove() { return permissible.removeAttachment(this); }
}
