/* Stand-in for Bukkit's org.bukkit.OfflinePlayer (host API for building and running the plug-in without a server). */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    boolean isOnline();

    String getName();

    UUID getUniqueId();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();

    Location getBedSpawnLocation();
}
