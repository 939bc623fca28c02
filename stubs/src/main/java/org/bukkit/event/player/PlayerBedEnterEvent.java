/* Stand-in for Bukkit's org.bukkit.event.player.PlayerBedEnterEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {
    public enum BedEnterResult { OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, NOT_SAFE, OTHER_PROBLEM }

    private final Block bed;
    private final BedEnterResult result;
    private boolean cancel;

    public PlayerBedEnterEvent(Player who, Block bed, BedEnterResult result) {
        super(who);
        this.bed = bed;
        this.result = result;
    }

    public Block getBed() { return bed; }
    public BedEnterResult getBedEnterResult() { return result; }
    /**
     * Reads only the flag, while Bukkit also reports cancelled when the result isn't OK.
     */
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean c) { cancel = c; }
}
