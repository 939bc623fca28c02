/* Stand-in for Bukkit's org.bukkit.block.BlockState (host API for building and running the plug-in without a
 * server): a detached copy of a block's data that update() writes back. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

import stubs.bukkit.StandInBlockData;

public class BlockState {
    private final Block block;
    private final Material captured;
    private BlockData data;

    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
        this.captured = data.getMaterial();
    }

    public Location getLocation() { return block.getLocation(); }
    public void setType(Material type) { data = StandInBlockData.of(type); }
    public BlockData getBlockData() { return data.clone(); }
    public void setBlockData(BlockData data) { this.data = data.clone(); }

    public boolean update(boolean force) { return update(force, true); }

    /** Writes the state back; without force, only when the block still has the material it had when captured. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != captured) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
