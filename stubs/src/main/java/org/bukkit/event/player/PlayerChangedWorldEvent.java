/* Stand-in for Bukkit's org.bukkit.event.player.PlayerChangedWorldEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    public PlayerChangedWorldEvent(Player player, World from) {
        super(player);
    }
}
