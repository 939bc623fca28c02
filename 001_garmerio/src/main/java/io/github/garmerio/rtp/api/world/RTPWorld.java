/*
 * A platform world wrapped for the teleport core. Chunks are keyed by a long with chunk x in the
 * low 32 bits and chunk z in the high 32 bits. Force-loading is reference counted per chunk in
 * chunkTickets: the first setForceLoaded(true) asks the platform for a ticket, each false call
 * gives one count back, and the platform ticket is released when the count reaches zero;
 * forgetChunks releases every count still held. The region-file (Anvil) queries and disk column
 * probe, generation check, schematic paster and block placement default to "not available" for
 * platforms that lack them.
 */
package io.github.garmerio.rtp.api.world;

import io.github.garmerio.rtp.api.platform.BlockDelta;
import io.github.garmerio.rtp.api.schematic.SchematicPaster;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/** Platform world wrapper. */
public abstract class RTPWorld<T> {
    protected final T world;

    /** Force-load reference counts by chunk key. */
    protected final Map<Long, AtomicInteger> chunkTickets = new ConcurrentHashMap<>();

    /** How many chunk loads each origin caused. */
    protected final Map<String, LongAdder> chunkLoadOrigins = new ConcurrentHashMap<>();

    /** Live chunk loads the platform world has started (and not taken back). */
    protected final AtomicLong totalChunkLoads = new AtomicLong();

    protected RTPWorld(T world) {
        this.world = world;
    }

    public abstract String name();

    public abstract UUID id();

    /** Resolves to the chunk's key once it can be read (loading it if needed); null when it cannot. */
    public abstract CompletableFuture<Long> getChunkAt(int chunkX, int chunkZ);

    /** Like getChunkAt, but never loads: null unless the chunk is already readable. */
    public CompletableFuture<Long> getChunkIfReadable(int chunkX, int chunkZ) {
        return isChunkLoaded(chunkX, chunkZ) ? getChunkAt(chunkX, chunkZ) : CompletableFuture.completedFuture(null);
    }

    public abstract CompletableFuture<RTPChunk<?>> getOrLoadChunk(int cx, int cz);

    public abstract CompletableFuture<ChunkSet> getChunkAtAsync(int cx, int cz);

    public abstract boolean isChunkLoaded(int cx, int cz);

    /** The chunk under this key if it is at hand, else null. */
    public abstract RTPChunk<?> getCachedChunk(long key);

    public abstract String getBiome(int x, int y, int z);

    /** Prepares the landing at this location (e.g. a platform block) before the player arrives. */
    public abstract void platform(RTPLocation location);

    public abstract int getMinHeight();

    public abstract int getMaxHeight();

    /** Asks the platform to add (true) or remove (false) its force-load ticket for the chunk. */
    protected abstract CompletableFuture<Void> setForceLoadedImpl(int cx, int cz, boolean forceLoad);

    public CompletableFuture<Void> setForceLoaded(int cx, int cz, boolean forceLoad) {
        long key = (cx & 0xFFFFFFFFL) | ((long) cz << 32);
        AtomicReference<CompletableFuture<Void>> result = new AtomicReference<>(CompletableFuture.completedFuture(null));
        if (forceLoad) {
            chunkTickets.compute(key, (k, count) -> {
                if (count == null) count = new AtomicInteger();
                if (count.getAndIncrement() == 0) result.set(setForceLoadedImpl(cx, cz, true));
                return count;
            });
            return result.get();
        }
        chunkTickets.computeIfPresent(key, (k, count) -> {
            int left = count.updateAndGet(c -> Math.max(0, c - 1));
            if (left > 0) return count;
            result.set(setForceLoadedImpl(cx, cz, false));
            return null;
        });
        return result.get();
    }

    /** Holds a force-load ticket on the chunk. */
    public void keepChunkAt(int chunkX, int chunkZ) {
        setForceLoaded(chunkX, chunkZ, true);
    }

    /** Gives back one force-load ticket on the chunk. */
    public void forgetChunkAt(int chunkX, int chunkZ) {
        setForceLoaded(chunkX, chunkZ, false);
    }

    /** Releases every force-load ticket this world holds. */
    public void forgetChunks() {
        chunkTickets.forEach((key, count) -> {
            int cx = (int) (key & 0xFFFFFFFFL);
            int cz = (int) (key >> 32);
            while (count.get() > 0) setForceLoaded(cx, cz, false);
        });
    }

    protected void recordChunkLoadOrigin(String origin) {
        chunkLoadOrigins.computeIfAbsent(origin, k -> new LongAdder()).increment();
    }

    /** Number of chunks this world keeps cached. */
    public int getCacheSize() {
        return 0;
    }

    /** How many chunks are force-loaded in this world; by default the ones this world holds tickets on. */
    public CompletableFuture<Integer> getServerForceLoadedCount() {
        return CompletableFuture.completedFuture(chunkTickets.size());
    }

    /** True once the world is unloaded or its server is gone. */
    public boolean isInactive() {
        return false;
    }

    public void save() {
    }

    public long getSeed() {
        return 0L;
    }

    /** Whether the chunk has been generated; true when the platform cannot tell. */
    public boolean isChunkGenerated(int cx, int cz) {
        return true;
    }

    /** World folder holding the region files, or null when there is none to read. */
    public Path anvilWorldFolder() {
        return null;
    }

    /** Region-folder subpath of this dimension relative to the world folder. */
    public String anvilDimensionSubpath() {
        return "";
    }

    /** Last-modified time of the region file, or -1 when unknown. */
    public long regionFileModifiedMillis(int rcx, int rcz) {
        return -1L;
    }

    /** Region coordinates {rx, rz} of the region files on disk, or null when unknown. */
    public List<int[]> listRegionFiles() {
        return null;
    }

    /** The chunk's column read from its region file, or null when there is none to read. */
    public CompletableFuture<ChunkColumnProbe> probeChunkColumn(int cx, int cz, int minY, int maxY) {
        return CompletableFuture.completedFuture(null);
    }

    /** Biome ids by column key read from a region file; empty when unreadable. */
    public Map<Long, String> readBiomesInRegionFile(int rcx, int rcz, int y) {
        return Collections.emptyMap();
    }

    /** Biome ids for the given region-local column indices; empty when unreadable. */
    public Map<Long, String> sampleBiomesInRegionFile(int rcx, int rcz, int y, int[] localIndices) {
        return Collections.emptyMap();
    }

    /** The paster used for schematic placement, or null when the platform has none. */
    public SchematicPaster schematicPaster() {
        return null;
    }

    /** Places the blocks; returns how many were placed. */
    public int setBlocks(List<BlockDelta> blocks) {
        return 0;
    }
}
