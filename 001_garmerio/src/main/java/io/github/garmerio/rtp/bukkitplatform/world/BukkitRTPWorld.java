/*
 * A Bukkit world for the teleport core. Chunks load through the world's asynchronous chunk API
 * (Paper), so the caller's thread never waits on generation; a loaded chunk is read directly
 * (BukkitRTPChunk). Force-load tickets are the plug-in's chunk tickets, added and removed where
 * the chunk lives (RTPRuntime.scheduler().runTask(world, cx, cz, ...)). Region files are looked
 * up under the world folder (BukkitRegionPaths). platform closes the landing's reservation. The
 * world counts as inactive once the server no longer has it.
 */
package io.github.garmerio.rtp.bukkitplatform.world;

import io.github.garmerio.rtp.api.world.ChunkSet;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** {@link RTPWorld} over a Bukkit world. */
public class BukkitRTPWorld extends RTPWorld<World> {
    /**
     * Both are read once at construction. isInactive looks the world up again by this id.
     */
    private final UUID id;
    private final String name;

    public BukkitRTPWorld(World world) {
        super(world);
        this.id = world.getUID();
        this.name = world.getName();
    }

    public World world() {
        return world;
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
     * Packs a chunk position into one long, with cx in the low 32 bits and cz in the high 32. cx
     * is masked so that a negative value does not sign-extend over cz. For cx = -1 and cz = 2 the
     * key is 0x00000002FFFFFFFF.
     */
    static long key(int cx, int cz) {
        return (cx & 0xFFFFFFFFL) | ((long) cz << 32);
    }

    @Override
    public CompletableFuture<Long> getChunkAt(int chunkX, int chunkZ) {
        // An already loaded chunk completes at once and is not counted as a load.
        if (world.isChunkLoaded(chunkX, chunkZ)) return CompletableFuture.completedFuture(key(chunkX, chunkZ));
        recordChunkLoadOrigin("async");
        // A null chunk yields a null key, which callers take as a failed load.
        return world.getChunkAtAsync(chunkX, chunkZ).thenApply(c -> c == null ? null : key(chunkX, chunkZ));
    }

    @Override
    public CompletableFuture<RTPChunk<?>> getOrLoadChunk(int cx, int cz) {
        RTPChunk<?> cached = getCachedChunk(key(cx, cz));
        if (cached != null) return CompletableFuture.completedFuture(cached);
        // The chunk may be unloaded again by the time the load completes, and then the result is
        // still null.
        return getChunkAt(cx, cz).thenApply(k -> k == null ? null : getCachedChunk(k));
    }

    @Override
    public CompletableFuture<ChunkSet> getChunkAtAsync(int cx, int cz) {
        CompletableFuture<Long> chunk = getChunkAt(cx, cz);
        // The set's success flag is whether the completed load returned a key.
        return chunk.thenApply(k -> new ChunkSet(this, cx, cz, List.of(chunk), CompletableFuture.completedFuture(k != null)));
    }

    /** Counts a chunk load of the server: "generated" for a new chunk, else "server". */
    public void chunkLoaded(boolean generated) {
        recordChunkLoadOrigin(generated ? "generated" : "server");
    }

    @Override
    public boolean isChunkLoaded(int cx, int cz) {
        return world.isChunkLoaded(cx, cz);
    }

    @Override
    public RTPChunk<?> getCachedChunk(long key) {
        int cx = (int) (key & 0xFFFFFFFFL);
        // The arithmetic shift keeps cz's sign, so 0x00000002FFFFFFFF splits back into cx = -1 and
        // cz = 2.
        int cz = (int) (key >> 32);
        // Builds a new wrapper on every call. It returns null instead of loading when the chunk is
        // not loaded, so it never starts generation.
        return world.isChunkLoaded(cx, cz) ? new BukkitRTPChunk(world.getChunkAt(cx, cz), this) : null;
    }

    /** The biome's key, upper-cased (e.g. MINECRAFT:PLAINS). */
    @Override
    public String getBiome(int x, int y, int z) {
        return world.getBiome(x, y, z).getKey().toString().toUpperCase(Locale.ROOT);
    }

    @Override
    public void platform(RTPLocation location) {
        // A null location, or one without a reservation, is left as it is.
        if (location != null && location.getReservation() != null) location.getReservation().close();
    }

    @Override
    public int getMinHeight() {
        return world.getMinHeight();
    }

    @Override
    public int getMaxHeight() {
        return world.getMaxHeight();
    }

    private static Plugin plugin() {
        RTP rtp = RTP.getInstance();
        // Null before the core is constructed. The core holds the plug-in as an Object, hence the
        // cast.
        return rtp == null ? null : (Plugin) rtp.getPlugin();
    }

    @Override
    protected CompletableFuture<Void> setForceLoadedImpl(int cx, int cz, boolean forceLoad) {
        Plugin plugin = plugin();
        // Without an enabled plug-in no ticket can be held, so the request completes at once with
        // nothing changed.
        if (plugin == null || !plugin.isEnabled()) return CompletableFuture.completedFuture(null);
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The ticket change runs as the scheduler task for this chunk. The returned future
        // completes only after that task has run, and it carries any RuntimeException from Bukkit.
        RTPRuntime.scheduler().runTask(this, cx, cz, () -> {
            try {
                if (forceLoad) world.addPluginChunkTicket(cx, cz, plugin);
                else world.removePluginChunkTicket(cx, cz, plugin);
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
            }
        });
        return done;
    }

    /** The chunks the plug-in holds tickets on in this world. */
    @Override
    public CompletableFuture<Integer> getServerForceLoadedCount() {
        Plugin plugin = plugin();
        // Counts only this plug-in's tickets, read on the calling thread. Returns 0 when no core
        // is running.
        return CompletableFuture.completedFuture(plugin == null ? 0 : world.getPluginChunkTickets().getOrDefault(plugin, List.of()).size());
    }

    @Override
    public boolean isInactive() {
        // A missing server, or no world loaded under this id, both count as inactive.
        return Bukkit.getServer() == null || Bukkit.getWorld(id) == null;
    }

    @Override
    public long getSeed() {
        return world.getSeed();
    }

    @Override
    public boolean isChunkGenerated(int cx, int cz) {
        return world.isChunkGenerated(cx, cz);
    }

    @Override
    public Path anvilWorldFolder() {
        return world.getWorldFolder().toPath();
    }

    @Override
    public String anvilDimensionSubpath() {
        // Empty for any world other than the vanilla nether or end.
        return BukkitRegionPaths.dimensionRegionSubpath(world);
    }

    /** A loaded Bukkit chunk: blocks are read from the live chunk. */
    public static final class BukkitRTPChunk extends RTPChunk<Chunk> {
        private final BukkitRTPWorld world;

        BukkitRTPChunk(Chunk chunk, BukkitRTPWorld world) {
            super(chunk);
            this.world = world;
        }

        @Override
        public int x() {
            return chunk.getX();
        }

        @Override
        public int z() {
            return chunk.getZ();
        }

        @Override
        public RTPWorld<?> getWorld() {
            return world;
        }

        @Override
        public boolean isLoaded() {
            return chunk.isLoaded();
        }

        @Override
        public void keep(boolean keep) {
            Plugin plugin = plugin();
            if (plugin == null) return;
            // Unlike setForceLoadedImpl, this changes the ticket on the calling thread without
            // going through the scheduler.
            if (keep) chunk.addPluginChunkTicket(plugin);
            else chunk.removePluginChunkTicket(plugin);
        }

        @Override
        public void unload() {
            chunk.unload();
        }

        @Override
        public String materialNameAt(int x, int y, int z) {
            // x & 15 maps a world or chunk-local coordinate into 0..15, so x = -1 reads column 15
            // and x = 37 reads column 5. y is passed through unchanged.
            return chunk.getBlock(x & 15, y, z & 15).getType().getKey().toString().toUpperCase(Locale.ROOT);
        }
    }
}
