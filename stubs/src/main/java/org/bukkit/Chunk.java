/* Stand-in for Bukkit's org.bukkit.Chunk (host API for building and running the plug-in without a server): the
 * generated columns of a 16x16 area plus every block set since, its persistent data and plugin tickets. */
package org.bukkit;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import stubs.bukkit.StandInBlockData;
import stubs.bukkit.Terrain;

public class Chunk {
    private final World world;
    private final int x, z;
    private final Terrain.Column[] columns = new Terrain.Column[256];
    private final Map<Integer, BlockData> changed = new ConcurrentHashMap<>();
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private final Set<Plugin> tickets = ConcurrentHashMap.newKeySet();
    private volatile int changedMaxY = Integer.MIN_VALUE;
    private volatile boolean loaded, forceLoaded;
    private volatile int loadCount;
    private volatile long loadedAtTick;

    Chunk(World world, int x, int z, boolean generatedBefore) {
        this.world = world;
        this.x = x;
        this.z = z;
        this.loadCount = generatedBefore ? 1 : 0;
        for (int lx = 0; lx < 16; lx++)
            for (int lz = 0; lz < 16; lz++)
                columns[lz << 4 | lx] = world.getTerrain().column((x << 4) + lx, (z << 4) + lz);
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return loaded; }
    public boolean load() { world.getChunkAt(x, z); return true; }
    public boolean unload() { return world.unloadChunk(x, z); }
    /**
     * Nothing in this class ever assigns forceLoaded, so this always returns false here, while
     * Bukkit's Chunk can turn it on through setForceLoaded.
     */
    public boolean isForceLoaded() { return forceLoaded; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public Block getBlock(int lx, int y, int lz) { return world.getBlockAt((x << 4) + (lx & 15), y, (z << 4) + (lz & 15)); }

    /**
     * This stub grants the ticket even to a disabled plugin, whereas Bukkit rejects a plugin that
     * is not enabled with an exception.
     */
    public boolean addPluginChunkTicket(Plugin plugin) {
        if (!loaded) world.getChunkAt(x, z);
        return tickets.add(plugin);
    }

    public boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }

    public Collection<Plugin> getPluginChunkTickets() { return Set.copyOf(tickets); }

    // ---- stand-in internals, used by World and Block

    synchronized boolean markLoaded() {
        if (loaded) return false;
        loaded = true;
        loadCount++;
        loadedAtTick = Bukkit.getServer() != null ? Bukkit.getServer().getCurrentTick() : 0;
        return true;
    }

    void markUnloaded() { loaded = false; }

    /** Nothing set since generation: no block changes, data or tickets. */
    boolean isPristine() { return changed.isEmpty() && pdc.isEmpty() && tickets.isEmpty() && !forceLoaded; }

    int getLoadCount() { return loadCount; }

    long loadedAtTick() { return loadedAtTick; }

    Terrain.Column column(int lx, int lz) { return columns[lz << 4 | lx]; }

    private int index(int lx, int y, int lz) { return (y - world.getMinHeight()) << 8 | lz << 4 | lx; }

    /** Stand-in: the block data stored at local (lx, y, lz), a fresh copy. */
    public BlockData getData(int lx, int y, int lz) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return StandInBlockData.of(Material.VOID_AIR);
        BlockData d = changed.get(index(lx, y, lz));
        if (d != null) return d.clone();
        return StandInBlockData.of(world.getTerrain().blockAt(column(lx, lz), (x << 4) + lx, y, (z << 4) + lz));
    }

    /** Stand-in: the material at local (lx, y, lz). */
    public Material getType(int lx, int y, int lz) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return Material.VOID_AIR;
        BlockData d = changed.get(index(lx, y, lz));
        return d != null ? d.getMaterial() : world.getTerrain().blockAt(column(lx, lz), (x << 4) + lx, y, (z << 4) + lz);
    }

    /** Stand-in: stores the block data at local (lx, y, lz). */
    public void setData(int lx, int y, int lz, BlockData data) {
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return;
        changed.put(index(lx, y, lz), data.clone());
        if (y > changedMaxY) changedMaxY = y;
    }

    int highestY(int lx, int lz) {
        int y = Math.min(world.getMaxHeight() - 1, Math.max(world.getTerrain().topOf(column(lx, lz)), changedMaxY));
        for (; y >= world.getMinHeight(); y--) {
            Material m = getType(lx, y, lz);
            if (m.isSolid() || m == Material.WATER || m == Material.LAVA) return y;
        }
        return world.getMinHeight() - 1;
    }

    @Override public String toString() { return "StandInChunk{" + world.getName() + "," + x + "," + z + "}"; }
}
