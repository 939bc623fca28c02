/*
 * Adapts a single server level to the RTP world interface, turning chunk requests into futures
 * that complete with a packed chunk key or null. resolveChunkKey first tries the on-disk region
 * files through AnvilProbeSupport and publishes any parsed view. If no view is found, it falls
 * back to loadLiveChunk, which deduplicates requests per key, limits concurrency with a fair
 * semaphore and a bounded waiter queue, and hands admitted loads to dispatchAdapterCall and
 * attachDispatchCompletion on the server thread. Successful loads fill the weak caches and the
 * strong LRU map that getCachedChunk reads. Region-file helpers answer biome, generation and
 * modification queries straight from disk.
 */
package io.github.garmerio.rtp.fabric.world;

import io.github.garmerio.anvil.AnvilChunkView;
import io.github.garmerio.anvil.AnvilColumnProbeAdapter;
import io.github.garmerio.anvil.AnvilPrefilter;
import io.github.garmerio.anvil.AnvilProbeSupport;
import io.github.garmerio.anvil.AnvilRegionOccupancyCache;
import io.github.garmerio.anvil.AnvilRegionSampler;
import io.github.garmerio.anvil.PaletteIdentifierNormalizer;
import io.github.garmerio.anvil.RegionFileResolver;
import io.github.garmerio.rtp.api.platform.BlockDelta;
import io.github.garmerio.rtp.api.schematic.SchematicPaster;
import io.github.garmerio.rtp.api.schematic.WorldBlockSchematicPaster;
import io.github.garmerio.rtp.api.world.ChunkColumnProbe;
import io.github.garmerio.rtp.api.world.ChunkSet;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.PlatformHookBitComponent;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.BlocksKeys;
import io.github.garmerio.rtp.common.configuration.enums.SafetyKeys;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tools.CfDiag;
import io.github.garmerio.rtp.common.tools.GenerationBudget;
import io.github.garmerio.rtp.common.world.BiomeOverride;
import io.github.garmerio.rtp.fabric.version.FabricVersionAdapter;
import io.github.garmerio.rtp.fabric.version.FabricVersionAdapterRegistry;
import io.github.garmerio.rtp.fabric.version.RTPChunkHandle;
import io.github.garmerio.rtp.fabric.version.RTPLevelHandle;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;

import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2960;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Fabric {@link RTPWorld} backed by a {@link class_3218}.
 *
 * <p>Chunk requests first probe the on-disk Anvil region files through
 * {@link AnvilProbeSupport}. When a parsed view is available it is
 * published for {@link #getCachedChunk(long)} and the request resolves
 * without a live load. Otherwise the chunk is loaded live through the
 * installed {@link FabricVersionAdapter}; live loads are deduplicated per
 * chunk key, gated by a fair semaphore with a bounded waiter queue, and
 * bounded by a dispatch deadline and a load deadline.
 *
 * @see AnvilPrefilter
 * @see AnvilProbeSupport
 * @see FabricRTPChunk
 */
public final class FabricRTPWorld extends RTPWorld<class_3218> {

    /**
     * The world name (by default the dimension identifier in string form), used in every log line
     * and as the seed for id.
     */
    private final String name;
    private final UUID id;

    /**
     * Holds live chunks by packed key through weak references, so the garbage collector can clear
     * an entry once nothing else holds the chunk. getCachedChunk removes an entry whose reference
     * has been cleared.
     */
    private final ConcurrentHashMap<Long, WeakReference<class_2791>> chunkCache = new ConcurrentHashMap<>();

    /**
     * Holds FabricRTPChunk wrappers by packed key. A wrapper is built once per live load, or
     * rebuilt by getCachedChunk when only the raw chunk survives.
     */
    private final ConcurrentHashMap<Long, WeakReference<FabricRTPChunk>> rtpChunkCache = new ConcurrentHashMap<>();

    /**
     * Strong references to recently loaded chunks, kept alongside the weak
     * caches. Bounded access-order map that evicts the least recently used
     * entry once it holds more than {@link #RECENT_LOADED_CAP} chunks.
     */
    private static final int RECENT_LOADED_CAP = 1024;
    /**
     * Strong references here keep the matching WeakReference entries in chunkCache and
     * rtpChunkCache alive until the entry is evicted. Access order is enabled (the third
     * constructor argument is true), so reads also refresh an entry's recency. The map is wrapped
     * with synchronizedMap because loads complete on other threads.
     */
    private final Map<Long, class_2791> recentlyLoadedChunks =
        Collections.synchronizedMap(new LinkedHashMap<Long, class_2791>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, class_2791> eldest) {
                // The check runs after each put. Once a put makes the map hold 1025 entries, the
                // least recently accessed one is dropped and the size returns to 1024.
                return size() > RECENT_LOADED_CAP;
            }
        });

    /**
     * Holds the {@link AnvilChunkView}s published by the disk-read path of
     * {@link #getChunkAt(int, int)} until {@link #getCachedChunk(long)} takes
     * them. Entries are evicted once a live chunk for the same key is cached.
     */
    private final AnvilProbeSupport anvilProbeSupport = new AnvilProbeSupport();

    public FabricRTPWorld(@org.jetbrains.annotations.NotNull class_3218 level) {
        this(level, level.method_27983().method_29177().toString());
    }

    /** The level under the world name the server accessor gives it (e.g. "world" for the overworld). */
    public FabricRTPWorld(@org.jetbrains.annotations.NotNull class_3218 level, String name) {
        super(level);
        this.name = name;
        // Builds a name-based UUID from the UTF-8 bytes of the dimension name. The same dimension
        // therefore gets the same id on every run and in every instance.
        this.id = java.util.UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Paster used for schematic placement. Defaults to a
     * {@link WorldBlockSchematicPaster} and can be replaced through
     * {@link #setSchematicPaster(SchematicPaster)}.
     */
    @org.jetbrains.annotations.NotNull
    private static SchematicPaster schematicPaster = new WorldBlockSchematicPaster();

    /** Time allowed for the server thread to pick up a live-load dispatch. */
    private static final long BRIDGE_DISPATCH_DEADLINE_MS = 1500L;

    /** Time allowed for a live chunk load to complete. */
    private static final long LIVE_LOAD_DEADLINE_MS = 30000L;

    /**
     * Sets the active {@link SchematicPaster}.
     *
     * @param paster the paster to use; must not be null
     */
    public static void setSchematicPaster(
        @org.jetbrains.annotations.NotNull SchematicPaster paster) {
        // The paster is a static field, so replacing it changes placement for every world
        // instance, not just this one.
        schematicPaster = java.util.Objects.requireNonNull(paster, "paster");
    }

    /**
     * @return the active paster (never null)
     */
    @org.jetbrains.annotations.NotNull
    public static SchematicPaster getSchematicPaster() {
        return schematicPaster;
    }

    /**
     * Per-instance accessor delegating to the static paster field.
     *
     * @return the active paster (never null)
     */
    @Override
    public SchematicPaster schematicPaster() {
        return schematicPaster;
    }

    /**
     * Place each BlockDelta as a blockstate on the underlying ServerLevel.
     *
     * <p>The token carries the full blockstate including properties
     * (e.g. {@code minecraft:grass_block[snowy=true]}) and is parsed by the
     * block argument parser. Tokens that fail to parse are skipped; the first
     * failing token is logged.
     *
     * @return number of blocks placed
     */
    @Override
    public int setBlocks(List<BlockDelta> blocks) {
        class_3218 level = this.world;
        // A null level, null list or empty list returns 0 before the registry lookup is attempted.
        if (level == null || blocks == null || blocks.isEmpty()) return 0;
        // Resolve the block registry lookup once for the whole batch.
        final class_7225<class_2248> blockLookup;
        try {
            // The lookup is resolved once for the batch. If it fails, nothing is placed and the
            // method returns 0.
            blockLookup = level.method_30349().method_46762(class_7924.field_41254);
        } catch (Throwable t) {
            RTP.log(java.util.logging.Level.WARNING,
                "[RTP][Fabric] setBlocks could not resolve the block registry lookup: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return 0;
        }
        int placed = 0;
        // Each delta is placed independently; a failure skips only that delta
        // (recording the first failing token) and the loop continues.
        String firstFailedToken = null;
        for (BlockDelta delta : blocks) {
            try {
                // parse: builds BlockState from full token (including block properties)
                class_2680 state = class_2259.method_41957(blockLookup, delta.token(), false).comp_622();
                level.method_8652(new class_2338(delta.x(), delta.y(), delta.z()), state, 2);
                placed++;
            } catch (Throwable e) {
                // Only the first bad token is kept, so the warning stays one line however many
                // tokens fail. For example, 10 deltas with 2 unparsable tokens log "placed 8 of
                // 10" and return 8.
                if (firstFailedToken == null) firstFailedToken = delta.token();
            }
        }
        if (firstFailedToken != null) {
            RTP.log(java.util.logging.Level.WARNING,
                "[RTP][Fabric] setBlocks placed " + placed + " of " + blocks.size()
                    + " block(s); at least one block-state token could not be parsed and was"
                    + " skipped (S-004). First failure: '" + firstFailedToken + "'.");
        }
        return placed;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public UUID id() {
        return id;
    }

    /**
     * Returns the underlying Fabric {@link class_3218}.
     */
    public class_3218 level() {
        return this.world;
    }

    /**
     * Resolves the chunk at the given coordinates, probing the on-disk region
     * file first and loading the chunk live when no disk view is available.
     */
    @Override
    public CompletableFuture<Long> getChunkAt(int chunkX, int chunkZ) {
        // Passes the caller's current generation reservation along, so a live load charges the
        // generation budget that the caller already reserved.
        return resolveChunkKey(chunkX, chunkZ, true, GenerationBudget.currentReservation());
    }

    @Override
    public CompletableFuture<Long> getChunkIfReadable(int chunkX, int chunkZ) {
        // Never starts a live load and carries no reservation. It resolves null unless a disk view
        // is found or the chunk is already loaded.
        return resolveChunkKey(chunkX, chunkZ, false, null);
    }

    private CompletableFuture<Long> resolveChunkKey(int chunkX, int chunkZ, boolean allowLive, GenerationBudget.Reservation generationSlot) {
        // Packs X into the low 32 bits and Z into the high 32 bits. For example, chunkX=-1 and
        // chunkZ=2 give 0x00000002FFFFFFFF. Masking X keeps its sign from spreading into the Z
        // half. getCachedChunk and forgetChunks reverse this with (int)(key & 0xFFFFFFFFL) and
        // (int)(key >> 32).
        long key = (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
        // ----- disk-read pre-load -----
        if (shouldPrefilter(chunkX, chunkZ)) {
            class_3218 probeLevel = this.world;
            if (probeLevel != null) {
                MinecraftServer probeServer = probeLevel.method_8503();
                Path worldFolder;
                try {
                    worldFolder = probeServer.method_27050(net.minecraft.class_5218.field_24188);
                } catch (RuntimeException | LinkageError t) {
                    // Record the degraded path; the chunk falls through to live load.
                    io.github.garmerio.rtp.common.bit.PlatformHookBitComponent
                        .recordWorldHookDegraded("FabricRTPWorld#getWorldPath:" + this.name,
                            t.getClass().getSimpleName() + ": " + t.getMessage());
                    worldFolder = null;
                }
                if (worldFolder != null) {
                    String dim = dimensionRegionSubpath(probeLevel);
                    Set<String> rawUnsafe = currentUnsafeBlocks();
                    // Once the world folder is known, this branch always returns, so the code
                    // below runs only when the prefilter is skipped, the level is null or the
                    // folder is unavailable.
                    return anvilProbeSupport
                        .probeAndPublish(
                            worldFolder, dim,
                            chunkX, chunkZ, key,
                            rawUnsafe,
                            s -> RTPRuntime.serverAccessor() != null
                                ? RTPRuntime.serverAccessor().reconcilePaletteIdentifier(s)
                                : PaletteIdentifierNormalizer.normalize(s))
                        .thenCompose(result -> {
                            io.github.garmerio.anvil.AnvilChunkView view = result.view();
                            if (view != null) {
                                // A REJECT verdict is only logged. The view is still published and
                                // the future still resolves to the key, so later steps decide
                                // whether the chunk is usable.
                                if (result.verdict() == io.github.garmerio.anvil.Verdict.REJECT) {
                                    RTP.log(java.util.logging.Level.FINE,
                                        "[RTP] Anvil surface-unsafe (advisory) world=" + name
                                            + " chunk=(" + chunkX + "," + chunkZ + ")"
                                            + " — handing view to vert adjustor");
                                }
                                return CompletableFuture.completedFuture(key);
                            }
                            // With no parsed view, getChunkAt moves on to a live load, while
                            // getChunkIfReadable resolves null.
                            return allowLive
                                ? loadLiveChunk(chunkX, chunkZ, key, generationSlot)
                                : CompletableFuture.completedFuture(null);
                        });
                }
            }
        }

        // This point is reached for loaded chunks, when the prefilter is disabled, or when no
        // world folder is available. Without live loading, only an already-loaded chunk continues.
        if (!allowLive && !isChunkLoaded(chunkX, chunkZ)) {
            return CompletableFuture.completedFuture(null);
        }

        // A loaded chunk still goes through loadLiveChunk, so it takes a gate permit and is cached
        // like any other live load.
        return loadLiveChunk(chunkX, chunkZ, key, generationSlot);
    }

    /**
     * Reads the configured unsafe-blocks list as a set of strings. Returns an
     * empty set when no configuration is available or reading it fails.
     */
    private static Set<String> currentUnsafeBlocks() {
        try {
            // Missing configuration gives an empty set, so no block counts as unsafe during the
            // disk probe.
            if (ActiveConfigs.get() == null) return Collections.emptySet();
            Object raw = ActiveConfigs.get().getConfigValue(BlocksKeys.unsafeBlocks,
                new ArrayList<>());
            // Any value that is not a Collection falls through to the empty set. Elements are
            // converted with toString and null elements are dropped.
            if (raw instanceof Collection<?> c) {
                Set<String> out = new java.util.HashSet<>(c.size());
                for (Object o : c) if (o != null) out.add(o.toString());
                return out;
            }
        } catch (RuntimeException | LinkageError e) {
            // Record the degraded path instead of failing silently.
            io.github.garmerio.rtp.common.bit.PlatformHookBitComponent
                .recordWorldHookDegraded(
                    "FabricRTPWorld#currentUnsafeBlocks",
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return Collections.emptySet();
    }

    /**
     * Starts (or joins) a live load of the chunk through the installed
     * {@link FabricVersionAdapter}. Concurrent requests for the same chunk key
     * share one future; dispatches are gated by {@link #liveLoadGate}, with
     * excess requests queued in {@link #liveLoadWaiters} and refused once that
     * queue is full.
     */
    private CompletableFuture<Long> loadLiveChunk(int chunkX, int chunkZ, long key, GenerationBudget.Reservation generationSlot) {
        CfDiag.fabricLoadLiveChunk.increment();
        class_3218 dispatchLevel = this.world;
        if (dispatchLevel == null) {
            // The reservation is closed on every path that will not dispatch, so a refused request
            // never keeps a generation slot.
            if (generationSlot != null) generationSlot.close();
            CompletableFuture<Long> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalStateException(
                "FabricRTPWorld.getChunkAt: ServerLevel is null (world=" + this.name + ")"));
            return failed;
        }
        MinecraftServer server = dispatchLevel.method_8503();
        // Return the same future to every concurrent caller of an in-flight
        // load for the same chunk key instead of dispatching a second load.
        CompletableFuture<Long> existing = inFlightLiveLoads.get(key);
        // A caller joining an existing load closes its own reservation, because the load already
        // running holds the slot it needs.
        if (existing != null) {
            if (generationSlot != null) generationSlot.close();
            return existing;
        }
        CompletableFuture<Long> result = new CompletableFuture<>();
        // putIfAbsent closes the window between the get above and this insert: when two threads
        // race, only one registers its future and the other returns the winner's.
        CompletableFuture<Long> raced = inFlightLiveLoads.putIfAbsent(key, result);
        if (raced != null) {
            if (generationSlot != null) generationSlot.close();
            return raced;
        }
        FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
        if (adapter == null) {
            if (generationSlot != null) generationSlot.close();
            // The remove(key, result) form removes this call's own future only, never one
            // registered by a later caller.
            inFlightLiveLoads.remove(key, result);
            result.completeExceptionally(new IllegalStateException(
                "FabricRTPWorld.loadLiveChunk: FabricVersionAdapter not yet installed"));
            return result;
        }

        // Admitted: this chunk is now an in-flight load joinable by dedup.
        fabricLiveLoadInFlight.incrementAndGet();
        totalChunkLoads.incrementAndGet();
        RTPLevelHandle levelHandle = RTPLevelHandle.of(dispatchLevel);
        MinecraftServer dispatchServer = server;
        // The actual dispatch logic, deferred so it can run on a permit
        // handoff from a draining waiter (which acquires the permit before
        // invoking us) or directly from the caller thread below.
        Runnable dispatchLogic = () -> dispatchAdapterCall(dispatchServer, adapter, levelHandle, chunkX, chunkZ, key, result, generationSlot);
        // The fast path dispatches on the calling thread while holding the acquired permit.
        // attachDispatchCompletion releases that permit later.
        if (liveLoadGate.tryAcquire()) {
            dispatchLogic.run();
        } else {
            // Saturated — queue and wait for a permit to free. If the queue
            // is also full, refuse the load outright with a descriptive failure.
            if (!liveLoadWaiters.offer(dispatchLogic)) {
                // A full queue undoes every admission step in reverse: it closes the slot, removes
                // the dedup entry and lowers both counters before failing the future.
                if (generationSlot != null) generationSlot.close();
                inFlightLiveLoads.remove(key, result);
                fabricLiveLoadInFlight.decrementAndGet();
                totalChunkLoads.decrementAndGet();
                result.completeExceptionally(new IllegalStateException(
                    "FabricRTPWorld.loadLiveChunk: gate saturated (queue full) world="
                        + this.name + " chunk=(" + chunkX + "," + chunkZ + ")"));
                return result;
            }
            // Re-check after enqueue: a release() may have freed the permit
            // between the failed tryAcquire() and our offer().
            drainWaitersIfPermitFree();
        }
        return result;
    }

    /**
     * Submits the adapter's full-chunk request to the server thread and wires
     * its completion into {@code result}. The caller must already hold a
     * {@link #liveLoadGate} permit; it is released when the load completes.
     */
    private void dispatchAdapterCall(
        MinecraftServer dispatchServer,
        FabricVersionAdapter adapter,
        RTPLevelHandle levelHandle,
        int chunkX,
        int chunkZ,
        long key,
        CompletableFuture<Long> result,
        GenerationBudget.Reservation generationSlot
    ) {
        CompletableFuture<CompletableFuture<RTPChunkHandle>> bridge = new CompletableFuture<>();
        // begin returns the matching release action. It must run exactly once on each path below:
        // through releaseOn, in a catch block, or in the timeout handler.
        Runnable releaseGeneration = GENERATION_BUDGET.begin(generationSlot);
        AtomicBoolean ran = new AtomicBoolean(false);
        try {
            // The server task and the timeout handler both try to claim ran. Whichever claims it
            // first owns the release, and a task that loses the claim does not start the load.
            dispatchServer.execute(() -> {
                if (!ran.compareAndSet(false, true)) return;
                try {
                    CompletableFuture<RTPChunkHandle> inner = adapter.requestFullChunkAsync(levelHandle, chunkX, chunkZ);
                    // From this point the release follows the inner future's completion rather
                    // than this task.
                    GenerationBudget.releaseOn(inner, releaseGeneration);
                    bridge.complete(inner);
                } catch (Throwable t1) {
                    releaseGeneration.run();
                    bridge.completeExceptionally(t1);
                }
            });
        } catch (Throwable t) {
            // If execute itself throws, the task never runs, so the release and the failure happen
            // here.
            releaseGeneration.run();
            bridge.completeExceptionally(t);
        }
        // If the server thread has not run the task within 1500 ms, the bridge completes with a
        // TimeoutException, which travels through dispatch into result.
        bridge.orTimeout(BRIDGE_DISPATCH_DEADLINE_MS, TimeUnit.MILLISECONDS);
        bridge.whenComplete((f, ex) -> {
            // Releases the generation slot only when the bridge failed before the task started.
            // Once the task has started, it owns the release.
            if (ex != null && ran.compareAndSet(false, true)) releaseGeneration.run();
        });
        // Flattens the nested future. A null inner future becomes a null handle, and
        // attachDispatchCompletion then completes result with null.
        CompletableFuture<RTPChunkHandle> dispatch = bridge.thenCompose(
            (CompletableFuture<RTPChunkHandle> f) -> f == null
                ? CompletableFuture.completedFuture(null)
                : f);
        // Per-chunk live-load deadline: a hung chunk load surfaces a
        // TimeoutException instead of holding the permit indefinitely.
        dispatch = dispatch.orTimeout(LIVE_LOAD_DEADLINE_MS, TimeUnit.MILLISECONDS);
        // Passes true because both callers hold a permit: the direct tryAcquire path and a waiter
        // run from drainWaitersIfPermitFree.
        attachDispatchCompletion(dispatch, key, result, true);
    }

    /**
     * Completes {@code result} from the dispatch outcome. On success the chunk
     * is cached in {@link #chunkCache}, {@link #rtpChunkCache} and
     * {@link #recentlyLoadedChunks} and any disk view for the key is evicted.
     * Always removes {@code key} from {@link #inFlightLiveLoads} and, when a
     * permit was acquired, releases it and drains queued waiters.
     */
    private void attachDispatchCompletion(CompletableFuture<RTPChunkHandle> dispatch, long key,
                                          CompletableFuture<Long> result, boolean acquiredPermit) {
        dispatch.whenComplete((handle, error) -> {
            try {
                fabricLiveLoadInFlight.decrementAndGet();
                // The dedup entry is removed before result completes. A callback on result that
                // requests the same chunk again therefore starts a fresh load instead of joining
                // the finished one.
                inFlightLiveLoads.remove(key, result);
                if (error != null) {
                    // Unwraps a CompletionException so callers see the adapter's own exception or
                    // the TimeoutException directly.
                    Throwable cause = error instanceof CompletionException && error.getCause() != null
                        ? error.getCause() : error;
                    result.completeExceptionally(cause);
                    return;
                }
                boolean cached = false;
                if (handle != null) {
                    // If the handle is null, or handle.as returns null, nothing is cached and
                    // result completes with null instead of the key.
                    class_2791 chunk = handle.as(class_2791.class);
                    if (chunk != null) {
                        chunkCache.put(key, new WeakReference<>(chunk));
                        rtpChunkCache.put(key, new WeakReference<>(new FabricRTPChunk(chunk, world, id)));
                        recentlyLoadedChunks.put(key, chunk);
                        // The disk view is evicted so that getCachedChunk returns the live chunk
                        // instead of an older parsed view.
                        anvilProbeSupport.evict(key);
                        cached = true;
                    }
                }
                result.complete(cached ? Long.valueOf(key) : null);
            } finally {
                // The finally block releases the permit and drains waiters even if caching throws.
                // Without it, a failure here would lose a permit for good.
                if (acquiredPermit) {
                    liveLoadGate.release();
                    drainWaitersIfPermitFree();
                }
            }
        });
    }

    /**
     * Runs queued waiters for as long as permits can be acquired. Each waiter
     * runs holding the permit it was handed.
     */
    private void drainWaitersIfPermitFree() {
        while (true) {
            // The waiter is only peeked until a permit is held, so a waiter is never removed
            // without a permit to run it.
            Runnable next = liveLoadWaiters.peek();
            if (next == null) return;
            if (!liveLoadGate.tryAcquire()) return;
            // remove succeeds for only one of several concurrent drainers. A losing drainer
            // returns the permit and tries the next waiter.
            if (!liveLoadWaiters.remove(next)) {
                // Another drainer took this waiter; give the permit back and retry.
                liveLoadGate.release();
                continue;
            }
            try {
                next.run();
            } catch (Throwable t) {
                // If a waiter throws before its dispatch is set up, no completion will ever
                // release its permit, so it is released here.
                liveLoadGate.release();
                RTP.log(Level.WARNING, "[RTP][Fabric] Waiter dispatch threw \u2014 gate permit released defensively", t);
            }
        }
    }

    /**
     * Holds one future per chunk key while a live load is running. Entries are removed on
     * completion or on the refusal paths in loadLiveChunk.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<Long>> inFlightLiveLoads = new ConcurrentHashMap<>();
    private final AtomicInteger fabricLiveLoadInFlight = new AtomicInteger();
    /**
     * This budget is static, so all world instances share one generation budget.
     */
    private static final GenerationBudget GENERATION_BUDGET = GenerationBudget.server();
    /**
     * The permit count is computed once, when the instance is constructed. An adapter installed
     * later does not change it.
     */
    private final Semaphore liveLoadGate = new Semaphore(resolveLiveLoadPermits(), true);
    private static final int LIVE_LOAD_WAITER_CAPACITY = 256;
    // Waiter queue that refuses new entries once it holds LIVE_LOAD_WAITER_CAPACITY items.
    private final ConcurrentLinkedQueue<Runnable> liveLoadWaiters = new ConcurrentLinkedQueue<Runnable>() {
        @Override
        public boolean offer(Runnable r) {
            // Rejects the waiter once 256 are queued, which lets loadLiveChunk refuse the load
            // instead of queueing without limit.
            if (size() >= LIVE_LOAD_WAITER_CAPACITY) return false;
            return super.offer(r);
        }
    };

    static {
        // The supplier looks up the adapter each time it runs, so the cap follows whichever
        // adapter is installed when the budget reads it.
        GenerationBudget.configureServerCap(() -> {
            FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
            return GenerationBudget.capFor(adapter == null ? null : adapter.mcVersion());
        });
    }

    /**
     * Live-load concurrency: 2 permits on 1.20.x or when the version is
     * unknown, 4 otherwise.
     */
    private static int resolveLiveLoadPermits() {
        try {
            FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
            if (adapter == null) return 2;
            String version = adapter.mcVersion();
            if (version == null) return 2;
            // For example, "1.20.4" gives 2 permits and "1.21.1" gives 4.
            if (!version.startsWith("1.20")) return 4;
            return 2;
        } catch (RuntimeException | LinkageError e) {
            PlatformHookBitComponent.recordWorldHookDegraded("FabricRTPWorld#resolveLiveLoadPermits",
                e.getClass().getSimpleName() + ": " + e.getMessage());
            return 2;
        }
    }

    @Override
    public CompletableFuture<RTPChunk<?>> getOrLoadChunk(int cx, int cz) {
        long key = (cx & 0xFFFFFFFFL) | ((long) cz << 32);
        // Returns a chunk already cached or published, without any probe or load.
        RTPChunk<?> cached = getCachedChunk(key);
        if (cached != null) {
            return CompletableFuture.completedFuture(cached);
        }
        return getChunkAt(cx, cz).thenCompose(probeKey -> {
            // probeKey is null when neither a disk view nor a cached live chunk came out of the
            // first attempt.
            RTPChunk<?> afterProbe = probeKey != null ? getCachedChunk(probeKey.longValue()) : null;
            if (afterProbe != null) {
                return CompletableFuture.completedFuture(afterProbe);
            }
            recordChunkLoadOrigin("unknown");
            // getChunkAtAsync calls getChunkAt again, so this is a second full resolve. Its result
            // is read back from the cache under the original key.
            return getChunkAtAsync(cx, cz).thenApply(chunkSet -> {
                if (chunkSet == null) return null;
                return getCachedChunk(key);
            });
        }).exceptionally(ex -> {
            Throwable cause = ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex;
            if (cause instanceof TimeoutException) {
                RTP.log(Level.FINE,
                    "[RTP][Fabric] getOrLoadChunk deadline (30000ms) for " + name + " chunk=(" + cx + "," + cz + ")");
                return null;
            }
            RTP.log(Level.FINE,
                "[RTP][Fabric] getOrLoadChunk failed for " + name + " chunk=(" + cx + "," + cz + "): "
                    + cause.getClass().getSimpleName() + ": " + cause.getMessage());
            return null;
        });
    }

    @Override
    public CompletableFuture<ChunkSet> getChunkAtAsync(int cx, int cz) {
        CfDiag.fabricGetChunkAtAsync.increment();
        return getChunkAt(cx, cz).thenApply(key -> {
            CfDiag.chunkSetFabricGetChunk.increment();
            CompletableFuture<Boolean> done = new CompletableFuture<>();
            // Wraps the single resolved key as an already-completed future in a one-element set.
            ChunkSet set = new ChunkSet(this, cx, cz,
                Collections.singletonList(CompletableFuture.completedFuture(key)), done);
            // done is true only when a key came back, meaning a disk view or a live chunk is now
            // cached.
            done.complete(key != null);
            return set;
        });
    }

    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        class_3218 level = this.world;
        if (level == null) return false;
        try {
            class_3215 cache = level.method_14178();
            // Any failure while asking the chunk source counts as not loaded, which makes
            // shouldPrefilter allow the disk probe.
            return cache.method_12123(cx, cz);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public CompletableFuture<ChunkColumnProbe> probeChunkColumn(int cx, int cz, int minY, int maxY) {
        // Returns null for an inverted Y range, for loaded chunks, when the prefilter is disabled,
        // or when the level is missing. Callers then have no disk column to use.
        if (minY > maxY) return CompletableFuture.completedFuture(null);
        if (!shouldPrefilter(cx, cz)) return CompletableFuture.completedFuture(null);
        class_3218 level = this.world;
        if (level == null) return CompletableFuture.completedFuture(null);
        MinecraftServer server = level.method_8503();
        Path worldFolder;
        try {
            worldFolder = server.method_27050(class_5218.field_24188);
        } catch (Throwable t) {
            RTP.log(Level.FINE,
                "[RTP] FabricRTPWorld.probeChunkColumn: getWorldPath threw for world=" + name + ": "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return CompletableFuture.completedFuture(null);
        }
        String dim = dimensionRegionSubpath(level);
        // Probe errors and adapter errors are both caught inside handle, so the returned future
        // always completes normally, with null on any failure.
        return AnvilPrefilter.probeColumnAsync(worldFolder, dim, cx, cz, minY, maxY).handle((probe, err) -> {
            try {
                if (err != null) throw err;
                if (probe == null) return null;
                return ChunkColumnProbe.of(new AnvilColumnProbeAdapter(probe, cx, cz,
                    s -> RTPRuntime.serverAccessor() != null
                        ? RTPRuntime.serverAccessor().reconcilePaletteIdentifier(s)
                        : PaletteIdentifierNormalizer.normalize(s)));
            } catch (Throwable t1) {
                RTP.log(Level.FINE,
                    "[RTP] FabricRTPWorld.probeChunkColumn failed for world=" + name + " chunk=(" + cx + "," + cz
                        + "): " + t1.getClass().getSimpleName() + ": " + t1.getMessage());
                return null;
            }
        });
    }

    @Override
    public Map<Long, String> readBiomesInRegionFile(int rcx, int rcz, int y) {
        class_3218 level = this.world;
        if (level == null) return Collections.emptyMap();
        MinecraftServer server = level.method_8503();
        Path worldFolder;
        try {
            worldFolder = server.method_27050(class_5218.field_24188);
        } catch (RuntimeException | LinkageError t) {
            PlatformHookBitComponent.recordWorldHookDegraded("FabricRTPWorld#getWorldPath:" + name,
                t.getClass().getSimpleName() + ": " + t.getMessage());
            return Collections.emptyMap();
        }
        String dim = dimensionRegionSubpath(level);
        try {
            // Shifting left by 5 turns a region coordinate into the first chunk coordinate in that
            // region, because each region holds 32×32 chunks. For example, rcx=-1 gives chunk -32.
            Path regionFile = AnvilPrefilter.regionFileFor(worldFolder, dim, rcx << 5, rcz << 5);
            if (regionFile == null) return Collections.emptyMap();
            // Biome names are passed through canonicaliseBiome, so the map values use the
            // upper-cased form without the minecraft namespace.
            return AnvilRegionSampler.readAllBiomes(regionFile, rcx, rcz, y, FabricRTPWorld::canonicaliseBiome);
        } catch (RuntimeException | LinkageError t) {
            PlatformHookBitComponent.recordBiomeColorDegraded("FabricRTPWorld#readBiomesInRegionFile:" + name,
                t.getClass().getSimpleName() + ": " + t.getMessage());
            RTP.log(Level.FINE,
                "[RTP] FabricRTPWorld.readBiomesInRegionFile failed for world=" + name + " region=(" + rcx + ","
                    + rcz + "): " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Collections.emptyMap();
        }
    }

    @Override
    public Map<Long, String> sampleBiomesInRegionFile(int rcx, int rcz, int y, int[] localIndices) {
        class_3218 level = this.world;
        if (level == null) return Collections.emptyMap();
        try {
            // Works like readBiomesInRegionFile but reads only the given local indices.
            // sampleBiomesOrThrow can throw IOException, so that is caught as well.
            Path regionFile = AnvilPrefilter.regionFileFor(level.method_8503().method_27050(class_5218.field_24188),
                dimensionRegionSubpath(level), rcx << 5, rcz << 5);
            if (regionFile == null) return Collections.emptyMap();
            return AnvilRegionSampler.sampleBiomesOrThrow(regionFile, rcx, rcz, y, localIndices,
                FabricRTPWorld::canonicaliseBiome);
        } catch (IOException | RuntimeException | LinkageError t) {
            PlatformHookBitComponent.recordBiomeColorDegraded("FabricRTPWorld#sampleBiomesInRegionFile:" + name,
                t.getClass().getSimpleName() + ": " + t.getMessage());
            RTP.log(Level.FINE,
                "[RTP] FabricRTPWorld.sampleBiomesInRegionFile failed for world=" + name + " region=(" + rcx + ","
                    + rcz + "): " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Collections.emptyMap();
        }
    }

    @Override
    public Path anvilWorldFolder() {
        class_3218 level = this.world;
        if (level == null) return null;
        try {
            return level.method_8503().method_27050(class_5218.field_24188);
        } catch (RuntimeException | LinkageError t) {
            PlatformHookBitComponent.recordWorldHookDegraded("FabricRTPWorld#anvilWorldFolder:" + name,
                t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    @Override
    public String anvilDimensionSubpath() {
        return dimensionRegionSubpath(this.world);
    }

    @Override
    public long regionFileModifiedMillis(int rcx, int rcz) {
        class_3218 level = this.world;
        if (level == null) return -1L;
        try {
            // Returns -1 when there is no level or any step fails, including when regionFileFor
            // returns null.
            return AnvilRegionSampler.lastModifiedMillis(AnvilPrefilter.regionFileFor(
                level.method_8503().method_27050(class_5218.field_24188),
                dimensionRegionSubpath(level), rcx << 5, rcz << 5));
        } catch (Throwable t) {
            RTP.log(Level.FINE,
                "[RTP] FabricRTPWorld.regionFileModifiedMillis failed for world=" + name + " region=(" + rcx + ","
                    + rcz + "): " + t.getMessage());
            return -1L;
        }
    }

    @Override
    public List<int[]> listRegionFiles() {
        class_3218 level = this.world;
        // Null, rather than an empty list, means the listing could not be done. An empty list
        // means no region files were found.
        if (level == null) return null;
        try {
            Path worldFolder = level.method_8503().method_27050(class_5218.field_24188);
            return RegionFileResolver.listAnvilRegionCoords(
                RegionFileResolver.regionDirectoryFor(worldFolder, dimensionRegionSubpath(level)));
        } catch (Throwable t) {
            RTP.log(Level.WARNING,
                "[RTP] FabricRTPWorld.listRegionFiles failed for world=" + name + ": " + t.getMessage(), t);
            return null;
        }
    }

    /** Upper-cases a biome id and strips the {@code minecraft:} namespace. */
    private static String canonicaliseBiome(String name) {
        // For example, "minecraft:plains" gives "PLAINS" and "mymod:cave" gives "MYMOD:CAVE". Only
        // the minecraft namespace is removed.
        if (name == null) return null;
        String up = name.toUpperCase(Locale.ROOT);
        if (up.startsWith("MINECRAFT:")) {
            return up.substring("MINECRAFT:".length());
        }
        return up;
    }

    /**
     * Whether the disk-read probe should run: only for chunks that are not
     * loaded, and only when the Anvil prefilter is enabled (default true).
     */
    private boolean shouldPrefilter(int cx, int cz) {
        if (this.world == null) return false;
        try {
            // Loaded chunks skip the disk probe, because the live chunk is newer than anything
            // written to disk.
            if (isChunkLoaded(cx, cz)) return false;
        } catch (Throwable ignored) {
            return false;
        }
        try {
            // A missing parser, a null value or any exception leaves the prefilter on.
            ConfigParser<SafetyKeys> safety = (ConfigParser) ActiveConfigs.get().getParser(SafetyKeys.class);
            if (safety == null) return true;
            Object raw = safety.getConfigValue(SafetyKeys.anvilPrefilterEnabled, Boolean.TRUE);
            if (raw instanceof Boolean b) return b;
            if (raw == null) return true;
            // Non-Boolean values are parsed as text. For example, "false" disables the prefilter
            // and anything other than "true" (ignoring case) also disables it.
            return Boolean.parseBoolean(raw.toString());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Region-folder subpath of the dimension relative to the world folder. */
    private static String dimensionRegionSubpath(class_3218 level) {
        if (level == null) return "";
        try {
            class_2960 loc = level.method_27983().method_29177();
            String ns = loc.method_12836();
            String path = loc.method_12832();
            if ("minecraft".equals(ns)) {
                // The three built-in dimensions map to the folder layout shown here.
                if ("overworld".equals(path)) return "";
                if ("the_nether".equals(path)) return "DIM-1";
                if ("the_end".equals(path)) return "DIM1";
            }
            // For example, a dimension "mymod:sky" maps to "dimensions/mymod/sky".
            return "dimensions/" + ns + "/" + path;
        } catch (Throwable ignored) {
            // On failure it returns the overworld's subpath, so region lookups then read the world
            // root's region folder.
            return "";
        }
    }

    @Override
    public boolean isChunkGenerated(int cx, int cz) {
        class_3218 level = this.world;
        // With no level, the chunk is reported as generated.
        if (level == null) return true;
        try {
            class_3215 cache = level.method_14178();
            if (cache.method_12123(cx, cz)) return true;
        } catch (Throwable e) {
            // fall through to the region-file check
        }
        MinecraftServer server = level.method_8503();
        Path worldFolder;
        try {
            worldFolder = server.method_27050(class_5218.field_24188);
        } catch (Throwable t) {
            // If the world path cannot be read, the chunk is also assumed to be generated.
            return true;
        }
        try {
            String dim = dimensionRegionSubpath(level);
            Path regionFile = AnvilPrefilter.regionFileFor(worldFolder, dim, cx, cz);
            // A missing region file is the only case that reports the chunk as not generated
            // without consulting the occupancy cache.
            if (regionFile == null || !Files.exists(regionFile)) return false;
            return AnvilRegionOccupancyCache.isOccupied(regionFile, cx, cz);
        } catch (RuntimeException | LinkageError t) {
            PlatformHookBitComponent.recordWorldHookDegraded("FabricRTPWorld#isChunkGenerated:" + name,
                t.getClass().getSimpleName() + ": " + t.getMessage());
            return true;
        }
    }

    @Override
    protected CompletableFuture<Void> setForceLoadedImpl(int cx, int cz, boolean forceLoad) {
        if (this.world == null) return CompletableFuture.completedFuture(null);
        MinecraftServer server = this.world.method_8503();
        // The adapter is checked before any hop to the server thread, so a missing adapter fails
        // the future right away.
        FabricVersionAdapter adapter = FabricVersionAdapterRegistry.peek();
        if (adapter == null) {
            CompletableFuture<Void> failed = new CompletableFuture<>();
            failed.completeExceptionally(new IllegalStateException(
                "FabricRTPWorld.setForceLoadedImpl: FabricVersionAdapter not yet installed (world="
                    + name + " chunk=(" + cx + "," + cz + "))"));
            return failed;
        }
        Runnable action = () -> {
            try {
                RTPLevelHandle levelHandle = RTPLevelHandle.of(this.world);
                CompletableFuture<Void> f = forceLoad
                    ? adapter.applyTicket(levelHandle, cx, cz)
                    : adapter.releaseTicket(levelHandle, cx, cz);
                // getNow does not wait, so a ticket future that has not completed is left running.
                // A ticket future that already failed throws here, and that error is caught and
                // logged rather than passed to the returned future.
                f.getNow(null);
            } catch (Throwable t) {
                RTP.log(Level.WARNING,
                    "[RTP] FabricRTPWorld.setForceLoadedImpl failed for world=" + name + " chunk=(" + cx + "," + cz
                        + ") forceLoad=" + forceLoad + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        };
        // Run inline when already on the server thread, otherwise hop onto it.
        if (server != null && server.method_18854()) {
            action.run();
            return CompletableFuture.completedFuture(null);
        }
        // The server is used as the executor, so the ticket change runs on the server thread.
        // Failures inside action are logged, and the future always completes with null.
        return CompletableFuture.supplyAsync(() -> {
            action.run();
            return null;
        }, server);
    }

    @Override
    public CompletableFuture<Integer> getServerForceLoadedCount() {
        if (this.world == null) return CompletableFuture.completedFuture(0);
        MinecraftServer server = this.world.method_8503();
        // The size is read as a task on the server. Any error inside the task gives 0.
        return server.method_5385(() -> {
            try {
                return this.world.method_17984().size();
            } catch (Throwable t) {
                return 0;
            }
        });
    }

    /**
     * Looks up the chunk in the wrapper cache, then the live-chunk cache, and
     * finally takes a published disk view, wrapping it in a
     * {@link FabricRTPChunk}. Returns {@code null} when none is available.
     */
    @Override
    public RTPChunk<?> getCachedChunk(long key) {
        // Cached wrappers are checked first, then raw live chunks, then published disk views. A
        // live result always wins over a disk view for the same key.
        WeakReference<FabricRTPChunk> rtpRef = rtpChunkCache.get(key);
        if (rtpRef != null) {
            FabricRTPChunk wrapper = rtpRef.get();
            if (wrapper != null) {
                anvilProbeSupport.evict(key);
                return wrapper;
            }
            // A cleared reference is removed so the map does not keep dead entries.
            rtpChunkCache.remove(key);
        }
        WeakReference<class_2791> ref = chunkCache.get(key);
        if (ref != null) {
            class_2791 chunk = ref.get();
            if (chunk != null) {
                // A new wrapper is built and cached when the raw chunk survived but its wrapper
                // was collected.
                FabricRTPChunk wrapper = new FabricRTPChunk(chunk, this.world, id);
                rtpChunkCache.put(key, new WeakReference<>(wrapper));
                anvilProbeSupport.evict(key);
                return wrapper;
            }
            chunkCache.remove(key);
        }
        // takeCached removes the view, so a disk view is returned once. A second call for the same
        // key returns null unless a live chunk has been cached since.
        AnvilChunkView view = anvilProbeSupport.takeCached(key);
        if (view != null) {
            int cx = (int) (key & 0xFFFFFFFFL);
            int cz = (int) (key >> 32);
            // The unsafe-block list is read and reconciled each time a view is taken, so
            // configuration changes apply to later views.
            Set<String> reconciled = RTPRuntime.serverAccessor() != null
                ? RTPRuntime.serverAccessor().reconcilePaletteIdentifiers(currentUnsafeBlocks())
                : PaletteIdentifierNormalizer.normalizeAll(currentUnsafeBlocks());
            return new FabricRTPChunk(view, cx, cz, id, reconciled);
        }
        return null;
    }

    @Override
    public void keepChunkAt(int chunkX, int chunkZ) {
        // The force-load change is scheduled through the runtime scheduler for this chunk rather
        // than run on the caller's thread.
        RTPRuntime.scheduler().runTask(this, chunkX, chunkZ, () -> setForceLoaded(chunkX, chunkZ, true));
    }

    @Override
    public void forgetChunkAt(int chunkX, int chunkZ) {
        RTPRuntime.scheduler().runTask(this, chunkX, chunkZ, () -> {
            setForceLoaded(chunkX, chunkZ, false);
            // Clears every cache entry for the chunk, including any unclaimed disk view, after the
            // ticket release has been requested.
            long key = (chunkX & 0xFFFFFFFFL) | ((long) chunkZ << 32);
            chunkCache.remove(key);
            rtpChunkCache.remove(key);
            recentlyLoadedChunks.remove(key);
            anvilProbeSupport.evict(key);
        });
    }

    @Override
    public void forgetChunks() {
        chunkTickets.forEach((key, count) -> {
            int cx = (int) (key & 0xFFFFFFFFL);
            int cz = (int) (key >> 32);
            // The loop ends only when setForceLoaded has brought the chunk's ticket count to zero.
            while (count.get() > 0) {
                setForceLoaded(cx, cz, false);
            }
        });
        // All caches are cleared once every ticket has been released.
        chunkCache.clear();
        rtpChunkCache.clear();
        recentlyLoadedChunks.clear();
        anvilProbeSupport.clear();
    }

    @Override
    public int getCacheSize() {
        // Counts every entry in chunkCache, including entries whose weak reference has been
        // cleared but not yet removed.
        return chunkCache.size();
    }

    @Override
    public String getBiome(int x, int y, int z) {
        // A registered override takes precedence. Its null answer falls back to the level's own
        // biome lookup.
        Function<RTPLocation, String> override = BiomeOverride.get();
        if (override != null) {
            String fromAddon = override.apply(new RTPLocation(this, x, y, z));
            if (fromAddon != null) return fromAddon;
        }
        try {
            class_6880<class_1959> holder = this.world.method_23753(new class_2338(x, y, z));
            // Unlike canonicaliseBiome, this keeps the namespace and upper-cases with the default
            // locale. For example, "minecraft:plains" gives "MINECRAFT:PLAINS". An unbound holder
            // or any failure gives "".
            return holder.method_40230().map(k -> k.method_29177().toString().toUpperCase()).orElse("");
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public boolean isInactive() {
        // The world counts as inactive when there is no level or the level reports no server.
        return this.world == null || this.world.method_8503() == null;
    }

    @Override
    public void platform(RTPLocation location) {
        // Closes the location's reservation, if it has one, so its slot is freed.
        if (location != null && location.getReservation() != null) {
            location.getReservation().close();
        }
    }

    /**
     * Does nothing, so saving never touches the level from this class.
     */
    @Override
    public void save() {
    }

    @Override
    public int getMaxHeight() {
        try {
            return this.world.method_31600();
        } catch (Throwable t) {
            // If the call throws, 320 is returned as the maximum height.
            return 320;
        }
    }

    @Override
    public int getMinHeight() {
        try {
            return this.world.method_31607();
        } catch (Throwable t) {
            // If the call throws, -64 is returned as the minimum height.
            return -64;
        }
    }

    @Override
    public long getSeed() {
        try {
            return this.world.method_8412();
        } catch (Throwable t) {
            // If the call throws, the seed is reported as 0.
            return 0L;
        }
    }

    @Nullable
    public class_2791 peekChunk(long key) {
        // Reads only the weak live-chunk cache. It builds no wrapper and returns null once the
        // chunk has been collected or forgotten.
        WeakReference<class_2791> ref = chunkCache.get(key);
        return ref == null ? null : ref.get();
    }
}
