/* Stand-in for Bukkit's org.bukkit.block.Block (host API for building and running the plug-in without a server): a
 * position in a stand-in world; reads and writes go to its chunk, loading it when needed. No physics runs. */
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

import stubs.bukkit.StandInBlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return getChunk().getType(x & 15, y, z & 15); }
    public BlockData getBlockData() { return getChunk().getData(x & 15, y, z & 15); }
    public Biome getBiome() { return world.getBiome(x, y, z); }

    public void setType(Material type) { setType(type, true); }

    public void setType(Material type, boolean applyPhysics) { setBlockData(StandInBlockData.of(type), applyPhysics); }

    public void setBlockData(BlockData data) { setBlockData(data, true); }

    /**
     * applyPhysics is not read, so no neighbour updates run, whereas Bukkit applies physics when
     * it is true.
     */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (data == null) throw new IllegalArgumentException("data must not be null");
        getChunk().setData(x & 15, y, z & 15, data);
    }

    public BlockState getState() { return new BlockState(this, getBlockData()); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
    }

    /**
     * Passable here only means not solid; Bukkit checks whether the block has a collision shape.
     */
    public boolean isPassable() {
        Material m = getType();
        return !m.isSolid();
    }

    @Override public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }
    @Override public int hashCode() { return Objects.hash(world, x, y, z); }
    @Override public String toString() {
        return "StandInBlock{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
