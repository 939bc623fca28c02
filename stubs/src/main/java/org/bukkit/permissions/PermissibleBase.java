/* Stand-in for Bukkit's org.bukkit.permissions.PermissibleBase (host API for building and running the plug-in
 * without a server): a holder's permissions worked out from the registered defaults (by op status) and its
 * attachments, children following their parent (a false child takes the opposite value). */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PermissibleBase implements Permissible {
    private final Permissible owner;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    /**
     * The op flag is kept in this object; Bukkit's PermissibleBase reads and sets it on the
     * ServerOperator it was built with.
     */
    private volatile boolean op;

    public PermissibleBase(Permissible owner) { this.owner = owner; }

    @Override public boolean isOp() { return op; }

    @Override public void setOp(boolean value) { op = value; }

    /** name → (value, attachment or null) */
    private Map<String, Object[]> compute() {
        Map<String, Object[]> out = new LinkedHashMap<>();
        for (Permission p : Bukkit.getPluginManager().getPermissions()) {
            if (p.getDefault().getValue(op)) put(out, p.getName(), true, null, 0);
        }
        for (PermissionAttachment a : attachments) {
            a.getPermissions().forEach((k, v) -> put(out, k, v, a, 0));
        }
        return out;
    }

    private void put(Map<String, Object[]> out, String name, boolean value, PermissionAttachment a, int depth) {
        out.put(name, new Object[]{value, a});
        Permission perm = Bukkit.getPluginManager().getPermission(name);
        if (perm == null || depth > 16) return;
        perm.getChildren().forEach((child, keep) -> put(out, child, keep == value, a, depth + 1));
    }

    @Override public boolean isPermissionSet(String name) {
        return compute().containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override public boolean hasPermission(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Object[] v = compute().get(n);
        if (v != null) return (Boolean) v[0];
        Permission perm = Bukkit.getPluginManager().getPermission(n);
        return perm != null ? perm.getDefault().getValue(op) : Permission.DEFAULT_PERMISSION.getValue(op);
    }

    /**
     * The plugin is not checked here; Bukkit throws IllegalArgumentException for a null or
     * disabled plugin.
     */
    @Override public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, owner);
        attachments.add(a);
        return a;
    }

    /**
     * An attachment that is not held gives false here; Bukkit throws IllegalArgumentException.
     */
    @Override public boolean removeAttachment(PermissionAttachment attachment) { return attachments.remove(attachment); }

    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new java.util.LinkedHashSet<>();
        compute().forEach((k, v) -> out.add(new PermissionAttachmentInfo(owner, k, (PermissionAttachment) v[1], (Boolean) v[0])));
        return out;
    }
}
