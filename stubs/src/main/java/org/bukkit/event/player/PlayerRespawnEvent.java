/* Stand-in for Bukkit's org.bukkit.event.player.PlayerRespawnEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }

    private Location respawnLocation;
    private final boolean isBedSpawn;
    private final RespawnReason reason;

    public PlayerRespawnEvent(Player who, Location respawnLocation, boolean isBedSpawn) {
        this(who, respawnLocation, isBedSpawn, RespawnReason.DEATH);
    }

    public PlayerRespawnEvent(Player who, Location respawnLocation, boolean isBedSpawn, RespawnReason reason) {
        super(who);
        this.respawnLocation = respawnLocation;
        this.isBedSpawn = isBedSpawn;
        this.reason = reason;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(Location l) {
        if (l == null || l.getWorld() == null) throw new IllegalArgumentException("Respawn location and its world must not be null");
        respawnLocation = l;
    }
    public boolean isBedSpawn() { return isBedSpawn; }
    public RespawnReason getRespawnReason() { return reason; }
}
