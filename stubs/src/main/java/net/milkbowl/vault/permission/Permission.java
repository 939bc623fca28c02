/* Stand-in for Vault's net.milkbowl.vault.permission.Permission (another server plug-in's API, for building and
 * running the plug-in without it): permission checks and grants by player. The runner's --with Vault registers
 * one backed by the server's own permissions. */
package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;

public abstract class Permission {
    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract boolean playerHas(String world, OfflinePlayer player, String permission);

    public abstract boolean playerAdd(String world, OfflinePlayer player, String permission);

    public abstract boolean playerRemove(String world, OfflinePlayer player, String permission);
}
