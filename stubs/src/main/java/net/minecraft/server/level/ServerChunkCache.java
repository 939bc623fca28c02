// Stand-in for Minecraft's ServerChunkCache: loads (generating on first use) and unloads the chunks
// of one level. Chunks stay loaded while a player is near, while force-loaded, or for 15 seconds
// after their last use; a chunk's changed blocks are kept when it unloads.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3215;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import stubs.mc.Hooks;
import stubs.mc.Terrain;

public class ServerChunkCache extends class_3215 {
    private static final int UNLOAD_AFTER_TICKS = 300;
    private final ServerLevel level;
    private final Terrain terrain;
    private final Map<Long, LevelChunk> stored = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> loaded = new ConcurrentHashMap<>();
    private final Map<Long, Integer> lastUsed = new ConcurrentHashMap<>();

    ServerChunkCache(ServerLevel level, Terrain terrain) {
        this.level = level;
        this.terrain = terrain;
    }

    public boolean hasChunk(int chunkX, int chunkZ) { return loaded.containsKey(ChunkPos.asLong(chunkX, chunkZ)); }

    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return loaded.get(ChunkPos.asLong(chunkX, chunkZ)); }

    /** The chunk, loading (and on first use generating) it when asked; off the server thread this waits for it. */
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        LevelChunk chunk = loaded.get(key);
        if (chunk != null || !load) {
            if (chunk != null) lastUsed.put(key, level.getServer().getTickCount());
            return chunk;
        }
        if (!level.getServer().isSameThread() && level.getServer().isRunning()) {
            return level.getServer().submit(() -> getChunk(chunkX, chunkZ, true)).join();
        }
        boolean newChunk = !stored.containsKey(key);
        chunk = stored.computeIfAbsent(key, k -> new LevelChunk(level, terrain, new ChunkPos(chunkX, chunkZ)));
        loaded.put(key, chunk);
        lastUsed.put(key, level.getServer().getTickCount());
        Hooks.chunkLoad.loaded(level, chunk, newChunk);
        return chunk;
    }

    void tick(int tickCount) {
        if (tickCount % 20 != 0) return;
        for (Long key : loaded.keySet()) {
            int cx = (int) (long) key, cz = (int) (key >> 32);
            if (level.getForceLoadedChunks().contains((long) key) || level.isNearPlayer(cx, cz)) {
                lastUsed.put(key, tickCount);
            } else if (tickCount - lastUsed.getOrDefault(key, 0) > UNLOAD_AFTER_TICKS) {
                loaded.remove(key);
                lastUsed.remove(key);
            }
        }
    }
}
