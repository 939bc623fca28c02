/*
 * Stands in for the server and the scheduler in tests. It provides one world whose blocks are
 * computed from coordinates, players that record messages and accept any move at once, and a log
 * list. Main-thread tasks go to one scheduled executor and async tasks to the common pool, while
 * repeating timers are only recorded and never run. Chunk keys packed by getChunkAt unpack in
 * getCachedChunk, so a chunk round-trips through its key. Tests shut down thread themselves.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.scheduling.TrackedRTPTask;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.ChunkSet;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.mock.MockPlayerRegistry;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * An in-test server: one world (grass at y 63 for x >= 0, water at y 63 for x < 0), players (and the mock players of
 * MockPlayerRegistry), the lines it is asked to log, a one-thread scheduler.
 */
public final class TestServer implements RTPServerAccessor, RTPScheduler {
    /**
     * Acts as the main thread; tests call shutdownNow on it when they are done.
     */
    public final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    /**
     * Filled by the Player constructor and read by getPlayer.
     */
    final Map<UUID, Player> players = new ConcurrentHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final World world = new World();
    /**
     * Tests that never touch files pass null here.
     */
    final File directory;

    public TestServer(File directory) {
        this.directory = directory;
    }

    /**
     * Terrain depends on x and y alone, and z is ignored. For example, (-1, 63, 5) is water, (0,
     * 63, 5) is grass, and any y of 64 or more is air.
     */
    public static String material(int x, int y, int z) {
        if (y > 63) return "minecraft:air";
        if (y == 63) return x < 0 ? "minecraft:water" : "minecraft:grass_block";
        return "minecraft:stone";
    }

    public final class World extends RTPWorld<Object> {
        World() {
            super(new Object());
        }

        @Override public String name() { return "world"; }
        @Override public UUID id() { return new UUID(1, 1); }
        @Override public CompletableFuture<Long> getChunkAt(int cx, int cz) {
            // Packs cx into the low 32 bits and cz into the high 32 bits. Masking stops a negative
            // cx from sign-extending over cz; cx -1 with cz 2 gives 0x2_FFFFFFFF.
            return CompletableFuture.completedFuture((cx & 0xFFFFFFFFL) | ((long) cz << 32));
        }
        @Override public CompletableFuture<RTPChunk<?>> getOrLoadChunk(int cx, int cz) {
            // Builds a fresh chunk on the common pool on each call, with nothing cached.
            return CompletableFuture.supplyAsync(() -> new Chunk(cx, cz));
        }
        @Override public CompletableFuture<ChunkSet> getChunkAtAsync(int cx, int cz) {
            // Returns a set of one chunk whose readiness future is already true.
            return CompletableFuture.completedFuture(new ChunkSet(this, cx, cz, List.of(getChunkAt(cx, cz)), CompletableFuture.completedFuture(true)));
        }
        @Override public boolean isChunkLoaded(int cx, int cz) { return true; }
        /**
         * Reverses getChunkAt: the int cast keeps the low 32 bits and the shift keeps the high 32,
         * so 0x2_FFFFFFFF gives chunk (-1, 2).
         */
        @Override public RTPChunk<?> getCachedChunk(long key) { return new Chunk((int) key, (int) (key >> 32)); }
        @Override public String getBiome(int x, int y, int z) { return "plains"; }
        @Override public void platform(RTPLocation location) { }
        @Override public int getMinHeight() { return -64; }
        @Override public int getMaxHeight() { return 320; }
        @Override protected CompletableFuture<Void> setForceLoadedImpl(int cx, int cz, boolean forceLoad) {
            return CompletableFuture.completedFuture(null);
        }
        public int tickets() {
            // chunkTickets is inherited from RTPWorld; tests compare its size with the chunks they
            // expect to be held.
            return chunkTickets.size();
        }
    }

    final class Chunk extends RTPChunk<Object> {
        final int cx;
        final int cz;

        Chunk(int cx, int cz) {
            super(null);
            this.cx = cx;
            this.cz = cz;
        }

        @Override public int x() { return cx; }
        @Override public int z() { return cz; }
        @Override public RTPWorld<?> getWorld() { return world; }
        @Override public boolean isLoaded() { return true; }
        @Override public void keep(boolean keep) { }
        @Override public void unload() { }
        /**
         * Local coordinates are masked to 0 through 15 and added to the chunk origin. Chunk -1
         * with local x 3 is world x -13, which is water at y 63.
         */
        @Override public String materialNameAt(int x, int y, int z) { return material((cx << 4) + (x & 15), y, (cz << 4) + (z & 15)); }
    }

    final class Player implements RTPPlayer {
        final UUID id = UUID.randomUUID();
        final Set<String> permissions;
        final List<String> messages = new ArrayList<>();
        /**
         * volatile so a move made on another thread is seen by a test thread reading getLocation.
         */
        volatile RTPLocation location = new RTPLocation(world, 0, 64, 0);

        Player(String... permissions) {
            // Set.of throws on a duplicate or null permission name.
            this.permissions = Set.of(permissions);
            // Registering here makes the player findable through getPlayer as soon as it is built.
            players.put(id, this);
        }

        @Override public UUID uuid() { return id; }
        @Override public String name() { return "player"; }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public Set<String> getEffectivePermissions() { return permissions; }
        /**
         * synchronized because messages may arrive from the scheduler or pool threads.
         */
        @Override public synchronized void sendMessage(String message) { messages.add(message); }
        @Override public long cooldown() { return 0; }
        @Override public long delay() { return 0; }
        @Override public void performCommand(RTPPlayer player, String command) { }
        @Override public Object getLiveSender() { return this; }
        /**
         * Returns the same instance rather than a copy.
         */
        @Override public RTPPlayer clone() { return this; }
        @Override public CompletableFuture<Boolean> setLocation(RTPLocation to) {
            // The move succeeds at once, with no terrain or thread checks.
            location = to;
            return CompletableFuture.completedFuture(true);
        }
        @Override public RTPLocation getLocation() { return location; }
        @Override public boolean isOnline() { return true; }
        @Override public void setRespawnLocation(RTPLocation to) { }
        @Override public String getClientBlock(RTPLocation location) { return null; }
        @Override public void sendClientBlockChange(RTPLocation location, String blockData) { }
        @Override public void sendClientBlockChanges(Map<RTPLocation, String> changes) { }
        @Override public void showProgressBar(String id, String title, double progress) { }
        @Override public void clearProgressBar(String id) { }
        @Override public int getViewDistance() { return -1; }
        @Override public void setViewDistance(int viewDistance) { }
        @Override public int getSendViewDistance() { return -1; }
        @Override public void setSendViewDistance(int viewDistance) { }
    }

    // accessor
    @Override public String getServerVersion() { return "1.21.4"; }
    @Override public String getPlatform() { return "test"; }
    @Override public Integer getServerIntVersion() { return 21; }
    @Override public void log(Level level, String message) { log.add(message); }
    @Override public void log(Level level, String message, Throwable throwable) { log.add(message); }
    @Override public File getPluginDirectory() { return directory; }
    /**
     * Always false, whichever thread asks.
     */
    @Override public boolean isPrimaryThread() { return false; }
    @Override public RTPPlayer getPlayer(UUID playerId) {
        RTPPlayer player = players.get(playerId);
        // Unknown IDs fall back to the mock player registry.
        return player != null ? player : MockPlayerRegistry.get(playerId);
    }
    /**
     * Every world ID resolves to the single world.
     */
    @Override public RTPWorld<?> getRTPWorld(UUID worldId) { return world; }
    @Override public List<RTPWorld<?>> getRTPWorlds() { return List.of(world); }

    /** The timers scheduled, in order (they are not run). */
    public final List<Runnable> timers = new java.util.concurrent.CopyOnWriteArrayList<>();

    // scheduler: one "main" thread; timers are not run
    @Override public TrackedRTPTask runTaskAsynchronously(Runnable runnable) {
        // The runnable is wrapped in a TrackedRTPTask that runs on the common pool, and that same
        // task is returned.
        TrackedRTPTask task = new TrackedRTPTask(runnable);
        CompletableFuture.runAsync(task);
        return task;
    }
    @Override public void runTask(Runnable runnable) { thread.execute(runnable); }
    /**
     * One tick is 50 ms, so a delay of 40 ticks runs after 2 seconds.
     */
    @Override public void runTaskLater(Runnable runnable, long delayTicks) { thread.schedule(runnable, delayTicks * 50, TimeUnit.MILLISECONDS); }
    /**
     * The timer is recorded and never run; the null handle is what cancelTask receives and
     * ignores.
     */
    @Override public Object runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) { timers.add(runnable); return null; }
    @Override public Object runTaskTimerAsynchronously(Runnable runnable, long delayTicks, long periodTicks) { timers.add(runnable); return null; }
    @Override public void cancelTask(Object taskHandle) { }
    /**
     * The player, location and chunk variants all fall through to the same executor.
     */
    @Override public void runTaskForPlayer(RTPPlayer player, RTPRunnable runnable, long delayTicks) { runTaskLater(runnable, delayTicks); }
    @Override public void runTask(RTPLocation location, Runnable runnable) { runTask(runnable); }
    @Override public void runTask(RTPWorld<?> world, int cx, int cz, Runnable runnable) { runTask(runnable); }
    /**
     * Unlike the other two timer methods, this one leaves timers unchanged.
     */
    @Override public Object runTaskTimer(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks, long periodTicks) { return null; }
    @Override public void runTaskLater(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks) { runTaskLater(runnable, delayTicks); }
}
