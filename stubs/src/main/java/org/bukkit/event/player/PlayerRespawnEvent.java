/* Stand-in for Bukkit's org.bukkit.event.player.PlayerRespawnEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }

    private Location respawnLocation;

    public PlayerRespawnEvent(Player who, Location respawnLocation, boolean isBedSpawn) {
        this(who, respawnLocation, isBedSpawn, RespawnReason.DEATH);
    }

    public PlayerRespawnEvent(Player who, Location respawnLocation, boolean isBedSpawn, RespawnReason reason) {
        super(who);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() { return respawnLocation; }
}
