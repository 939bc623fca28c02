/* Stand-in for Bukkit's org.bukkit.permissions.Permissible (host API for building and running the plug-in without a server). */
package org.bukkit.permissions;

import java.util.Set;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    default boolean hasPermission(Permission perm) { return hasPermission(perm.getName()); }

    PermissionAttachment addAttachment(Plugin plugin);

    boolean removeAttachment(PermissionAttachment attachment);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
