/* Stand-in for Bukkit's org.bukkit.event.player.PlayerBedLeaveEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    private final Block bed;
    private boolean setBedSpawn, cancel;

    public PlayerBedLeaveEvent(Player who, Block bed, boolean setBedSpawn) {
        super(who);
        this.bed = bed;
        this.setBedSpawn = setBedSpawn;
    }

    public Block getBed() { return bed; }
    public boolean shouldSetSpawnLocation() { return setBedSpawn; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean c) { cancel = c; }
}
