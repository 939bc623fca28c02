/* Stand-in for Bukkit's org.bukkit.World (host API for building and running the plug-in without a server): a world
 * whose chunks are generated from the seed (stubs.bukkit.Terrain) when first loaded and keep every block set
 * afterwards, with time, weather, chunk tickets and dropped items. */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import stubs.bukkit.Terrain;

/**
 * Bukkit's World is an interface that the server implements; here it is a concrete class built
 * directly from a name, environment, seed and folder.
 */
public class World {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    private final String name;
    private final UUID uid;
    private final long seed;
    private final Environment environment;
    private final File folder;
    private final int minHeight, maxHeight;
    private final Terrain terrain;
    /** The chunks in memory: loaded ones, and unloaded ones holding changes (they keep their blocks). An unloaded
     * chunk with nothing changed is dropped and generated again, the same, when next loaded. */
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final java.util.Set<Long> generated = ConcurrentHashMap.newKeySet();
    private final List<org.bukkit.entity.Entity> entities = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile long fullTime;
    private volatile boolean storm, thundering;
    private volatile int weatherDuration = 12000, thunderDuration = 12000, clearWeatherDuration;
    private Location spawn;

    public World(String name, Environment environment, long seed, File folder) {
        this.name = name;
        // The UID is derived from the name, so it is the same on every run; a server reads it from
        // the world's saved data.
        this.uid = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.seed = seed;
        this.environment = environment;
        this.folder = folder;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        this.terrain = new Terrain(seed, environment, minHeight);
        this.fullTime = environment == Environment.NORMAL ? 0 : 6000;
    }

    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public long getSeed() { return seed; }
    public Environment getEnvironment() { return environment; }
    public File getWorldFolder() { return folder; }
    public int getMinHeight() { return minHeight; }
    public int getMaxHeight() { return maxHeight; }
    public NamespacedKey getKey() {
        return switch (environment) {
            case NETHER -> NamespacedKey.minecraft("the_nether");
            case THE_END -> NamespacedKey.minecraft("the_end");
            default -> Bukkit.getWorlds().isEmpty() || Bukkit.getWorlds().get(0) == this
                    ? NamespacedKey.minecraft("overworld") : NamespacedKey.minecraft(name.toLowerCase(java.util.Locale.ROOT));
        };
    }

    /** Stand-in: the terrain model of this world. */
    public Terrain getTerrain() { return terrain; }

    // ---- chunks

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    public boolean isChunkLoaded(int x, int z) {
        Chunk c = chunks.get(key(x, z));
        return c != null && c.isLoaded();
    }

    public boolean isChunkGenerated(int x, int z) { return generated.contains(key(x, z)); }

    /** The chunk, generated and loaded when needed (its ChunkLoadEvent runs on the main thread). */
    public Chunk getChunkAt(int x, int z) {
        Chunk c = chunks.computeIfAbsent(key(x, z), k -> new Chunk(this, x, z, !generated.add(k)));
        if (!c.isLoaded() && c.markLoaded()) fireLoad(c);
        return c;
    }

    public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    private void fireLoad(Chunk c) {
        boolean newChunk = c.getLoadCount() == 1;
        Runnable fire = () -> Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(c, newChunk));
        if (Bukkit.isPrimaryThread()) fire.run();
        else Bukkit.getServer().runOnMainThread(fire);
    }

    /** Paper: the chunk, loaded on the main thread at the next tick when it is not loaded yet. */
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z) { return getChunkAtAsync(x, z, true); }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) {
        if (isChunkLoaded(x, z)) return CompletableFuture.completedFuture(getChunkAt(x, z));
        CompletableFuture<Chunk> f = new CompletableFuture<>();
        Bukkit.getServer().runOnMainThread(() -> {
            if (!gen && !isChunkGenerated(x, z)) f.complete(null);
            else f.complete(getChunkAt(x, z));
        });
        return f;
    }

    public boolean unloadChunk(int x, int z) { return unloadChunk(x, z, true); }

    /** Unloads a loaded chunk that holds no plugin ticket and no player. */
    public boolean unloadChunk(int x, int z, boolean save) {
        // The save flag is not read: a chunk with changes stays in memory either way, whereas
        // Bukkit's flag decides whether the chunk is saved.
        Chunk c = chunks.get(key(x, z));
        if (c == null || !c.isLoaded()) return true;
        if (!c.getPluginChunkTickets().isEmpty() || c.isForceLoaded()) return false;
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) return false;
        }
        Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(c));
        c.markUnloaded();
        if (c.isPristine()) chunks.remove(key(x, z), c);
        return true;
    }

    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) { return getChunkAt(x, z).addPluginChunkTicket(plugin); }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Chunk c = chunks.get(key(x, z));
        return c != null && c.removePluginChunkTicket(plugin);
    }

    public void removePluginChunkTickets(Plugin plugin) {
        for (Chunk c : chunks.values()) c.removePluginChunkTicket(plugin);
    }

    public Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<Plugin, Collection<Chunk>> out = new java.util.HashMap<>();
        for (Chunk c : chunks.values())
            for (Plugin p : c.getPluginChunkTickets()) out.computeIfAbsent(p, k -> new ArrayList<>()).add(c);
        return out;
    }

    // ---- blocks

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Highest block that blocks motion or holds a fluid (the MOTION_BLOCKING height map). */
    public int getHighestBlockYAt(int x, int z) { return getChunkAt(x >> 4, z >> 4).highestY(x & 15, z & 15); }

    public Biome getBiome(int x, int y, int z) { return getChunkAt(x >> 4, z >> 4).column(x & 15, z & 15).biome(); }

    // ---- spawn, players, items

    /** The first dry land found spiralling out from 0,0 (chosen once). */
    public synchronized Location getSpawnLocation() {
        // A server keeps the spawn in the world's data; here it is searched for on the first call,
        // every 8 blocks in square rings out to 512.
        if (spawn == null) {
            Location found = null;
            outer:
            for (int r = 0; r <= 512; r += 8) {
                for (int dx = -r; dx <= r; dx += 8) {
                    for (int dz = -r; dz <= r; dz += 8) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        int y = getHighestBlockYAt(dx, dz);
                        Material m = getBlockAt(dx, y, dz).getType();
                        if (m.isSolid() && !m.isAir() && y > minHeight) {
                            found = new Location(this, dx + 0.5, y + 1, dz + 0.5);
                            break outer;
                        }
                    }
                }
            }
            spawn = found != null ? found : new Location(this, 0.5, 64, 0.5);
        }
        return spawn.clone();
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    public Item dropItem(Location l, ItemStack item) {
        // The dropped item is only recorded and printed; nothing here moves, merges or removes it,
        // unlike a server's item entity.
        Item it = new Item(l.clone(), item.clone());
        entities.add(it);
        Bukkit.getServer().print(String.format(java.util.Locale.ROOT, "[drop %s] %s x%d at %.1f %.1f %.1f", name,
                item.getType().getKey().getKey(), item.getAmount(), l.getX(), l.getY(), l.getZ()));
        return it;
    }

    public Item dropItemNaturally(Location l, ItemStack item) { return dropItem(l, item); }

    /** Spawns a firework or an experience orb. */
    public <T extends org.bukkit.entity.Entity> T spawn(Location l, Class<T> type) {
        org.bukkit.entity.Entity e;
        // Only fireworks and experience orbs can be spawned; any other type throws, whereas Bukkit
        // spawns any spawnable entity class.
        if (type == org.bukkit.entity.Firework.class) e = new org.bukkit.entity.Firework(l.clone());
        else if (type == org.bukkit.entity.ExperienceOrb.class) e = new org.bukkit.entity.ExperienceOrb(l.clone());
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        entities.add(e);
        return type.cast(e);
    }

    public void playSound(Location l, Sound sound, float volume, float pitch) { playSound(l, sound.getKey().toString(), volume, pitch); }

    public void playSound(Location l, String sound, float volume, float pitch) {
        // The sound is only printed; no player hears it.
        Bukkit.getServer().print(String.format(java.util.Locale.ROOT, "[sound %s] %s %.1f %.1f at %.1f %.1f %.1f", name, sound,
                volume, pitch, l.getX(), l.getY(), l.getZ()));
    }

    public void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra) {
        // Only the particle, count and location are printed; the offsets and extra are ignored.
        Bukkit.getServer().print(String.format(java.util.Locale.ROOT, "[particle %s] %s x%d at %.1f %.1f %.1f", name,
                particle.getKey().getKey(), count, l.getX(), l.getY(), l.getZ()));
    }

    // ---- time and weather

    public long getTime() { return Math.floorMod(fullTime, 24000L); }

    public void setTime(long time) { fullTime = fullTime - getTime() + Math.floorMod(time, 24000L); }

    public long getFullTime() { return fullTime; }

    public void setFullTime(long time) { fullTime = time; }

    public boolean hasStorm() { return storm; }

    public void setStorm(boolean storm) { this.storm = storm; }

    public boolean isThundering() { return thundering; }

    public void setThundering(boolean thundering) { this.thundering = thundering; }

    public void setWeatherDuration(int d) { weatherDuration = d; }

    public void setThunderDuration(int d) { thunderDuration = d; }

    public void setClearWeatherDuration(int d) {
        clearWeatherDuration = d;
        storm = false;
        thundering = false;
    }

    /** Stand-in: one server tick of this world (clock, weather timers) and the unloading of unused chunks. */
    public void tick(long serverTick, int viewDistance) {
        if (environment == Environment.NORMAL) fullTime++;
        if (clearWeatherDuration > 0) clearWeatherDuration--;
        else if (--weatherDuration <= 0) {
            // Storms here toggle on fixed timers, 12000 ticks of rain and 24000 of clear, whereas
            // the game picks random durations.
            storm = !storm;
            weatherDuration = storm ? 12000 : 24000;
        }
        if (--thunderDuration <= 0) {
            thundering = storm && !thundering;
            thunderDuration = 12000;
        }
        if (serverTick % 100 == 0) {
            List<Player> players = getPlayers();
            for (Chunk c : chunks.values()) {
                if (!c.isLoaded() || serverTick - c.loadedAtTick() < 100) continue;
                boolean near = false;
                for (Player p : players) {
                    Location l = p.getLocation();
                    if (Math.abs((l.getBlockX() >> 4) - c.getX()) <= viewDistance
                            && Math.abs((l.getBlockZ() >> 4) - c.getZ()) <= viewDistance) { near = true; break; }
                }
                if (!near) unloadChunk(c.getX(), c.getZ());
            }
        }
    }

    @Override public String toString() { return "StandInWorld{name=" + name + "}"; }
}
