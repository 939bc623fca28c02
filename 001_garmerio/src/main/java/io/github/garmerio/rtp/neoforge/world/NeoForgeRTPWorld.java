/*
 * One NeoForge server level as the teleport core sees it (the contract of the Fabric world, on
 * Mojang names). Chunks are loaded on the server thread through the level (generating them when
 * new) and the future completes with the chunk's packed key (x in the low 32 bits), or null when
 * the load failed; the loaded chunks stay strongly held in a bounded most-recently-used map that
 * getCachedChunk reads (as the server's own chunk lookups answer on its thread only) until the
 * server unloads them. Force-load
 * tickets are the level's forced chunks, changed on the server thread. The name is the accessor's
 * world name (level-name, level-name_nether, ...) and the id is derived from it, so it is stable
 * across runs.
 */
package io.github.garmerio.rtp.neoforge.world;

import io.github.garmerio.rtp.api.world.ChunkSet;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.RTP;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

public final class NeoForgeRTPWorld extends RTPWorld<ServerLevel> {

    /** Loaded chunks kept at hand for getCachedChunk; the least recently used goes first. */
    private static final int RECENT_LOADED_CAP = 1024;

    private final String name;
    private final UUID id;
    private final Map<Long, LevelChunk> recentlyLoaded = Collections.synchronizedMap(
            new LinkedHashMap<Long, LevelChunk>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, LevelChunk> eldest) {
                    return size() > RECENT_LOADED_CAP;
                }
            });

    public NeoForgeRTPWorld(ServerLevel level, String name) {
        super(level);
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public ServerLevel level() {
        return world;
    }

    private static long key(int cx, int cz) {
        return (cx & 0xFFFFFFFFL) | ((long) cz << 32);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public CompletableFuture<Long> getChunkAt(int chunkX, int chunkZ) {
        long key = key(chunkX, chunkZ);
        if (getCachedChunk(key) != null) return CompletableFuture.completedFuture(key);
        return world.getServer().submit(() -> {
            LevelChunk chunk = world.getChunk(chunkX, chunkZ);
            if (chunk == null) return null;
            recentlyLoaded.put(key, chunk);
            return key;
        }).exceptionally(e -> {
            RTP.log(Level.FINE, "[RTP][NeoForge] chunk load failed for " + name + " (" + chunkX + "," + chunkZ + "): " + e);
            return null;
        });
    }

    @Override
    public CompletableFuture<RTPChunk<?>> getOrLoadChunk(int cx, int cz) {
        RTPChunk<?> cached = getCachedChunk(key(cx, cz));
        if (cached != null) return CompletableFuture.completedFuture(cached);
        recordChunkLoadOrigin("unknown");
        return getChunkAt(cx, cz).thenApply(key -> key == null ? null : getCachedChunk(key));
    }

    @Override
    public CompletableFuture<ChunkSet> getChunkAtAsync(int cx, int cz) {
        return getChunkAt(cx, cz).thenApply(key -> new ChunkSet(this, cx, cz,
                List.of(CompletableFuture.completedFuture(key)), CompletableFuture.completedFuture(key != null)));
    }

    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        return world.hasChunk(cx, cz);
    }

    @Override
    public RTPChunk<?> getCachedChunk(long key) {
        LevelChunk chunk = recentlyLoaded.get(key);
        if (chunk == null) return null;
        if (!isChunkLoaded(chunk.getPos().x(), chunk.getPos().z())) {
            // the server let the chunk go: the next request loads it again
            recentlyLoaded.remove(key, chunk);
            return null;
        }
        return new NeoForgeRTPChunk(chunk, this);
    }

    @Override
    public String getBiome(int x, int y, int z) {
        return world.getBiome(new BlockPos(x, y, z)).unwrapKey()
                .map(k -> k.identifier().toString().toUpperCase(Locale.ROOT)).orElse("");
    }

    /** Lets go of the landing's reservation; the platform block itself is not placed here. */
    @Override
    public void platform(RTPLocation location) {
        if (location != null && location.getReservation() != null) location.getReservation().close();
    }

    @Override
    public int getMinHeight() {
        return world.getMinY();
    }

    @Override
    public int getMaxHeight() {
        return world.getMaxY();
    }

    @Override
    protected CompletableFuture<Void> setForceLoadedImpl(int cx, int cz, boolean forceLoad) {
        MinecraftServer server = world.getServer();
        Runnable change = () -> {
            world.setChunkForced(cx, cz, forceLoad);
            if (!forceLoad) recentlyLoaded.remove(key(cx, cz));
        };
        if (server.isSameThread()) {
            change.run();
            return CompletableFuture.completedFuture(null);
        }
        return server.submit(change);
    }

    @Override
    public CompletableFuture<Integer> getServerForceLoadedCount() {
        return world.getServer().submit(() -> world.getForceLoadedChunks().size());
    }

    @Override
    public void forgetChunks() {
        super.forgetChunks();
        recentlyLoaded.clear();
    }

    @Override
    public int getCacheSize() {
        return recentlyLoaded.size();
    }

    @Override
    public boolean isInactive() {
        return !world.getServer().isRunning();
    }

    @Override
    public long getSeed() {
        return world.getSeed();
    }

    @Override
    public Path anvilWorldFolder() {
        return world.getServer().getWorldPath(LevelResource.ROOT);
    }

    /** The dimension's folder under the world folder, as the game stores it. */
    @Override
    public String anvilDimensionSubpath() {
        String dim = world.dimension().identifier().toString();
        return switch (dim) {
            case "minecraft:overworld" -> "";
            case "minecraft:the_nether" -> "DIM-1";
            case "minecraft:the_end" -> "DIM1";
            default -> "dimensions/" + dim.replace(':', '/');
        };
    }
}
