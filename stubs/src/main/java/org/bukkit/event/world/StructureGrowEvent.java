/* Stand-in for Bukkit's org.bukkit.event.world.StructureGrowEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.TreeType;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private final Location location;
    private final TreeType species;
    private final Player player;
    private final List<BlockState> blocks;
    private boolean cancel;

    /**
     * The bonemeal flag is dropped and the player has no getter, while Bukkit offers
     * isFromBonemeal and getPlayer.
     */
    public StructureGrowEvent(Location location, TreeType species, boolean bonemeal, Player player, List<BlockState> blocks) {
        super(location.getWorld());
        this.location = location;
        this.species = species;
        this.player = player;
        this.blocks = blocks;
    }

    public Location getLocation() { return location; }
    public TreeType getSpecies() { return species; }
    public List<BlockState> getBlocks() { return blocks; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean c) { cancel = c; }
}
