// Stand-in for Minecraft's ServerLevel: one dimension of the stand-in server. Terrain is generated
// from the seed as chunks load (stubs.mc.Terrain); changed blocks are kept per chunk. It holds the
// entities and players in it, weather, the shared day clock, force-loaded chunks, and sends sounds,
// particles and entity events to the players near them.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.class_3218;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import stubs.mc.Terrain;

public class ServerLevel extends class_3218 {
    /** Chunks around each player that stay loaded. */
    public static final int VIEW_DISTANCE = 2;
    private final MinecraftServer server;
    private final Terrain terrain;
    private final ServerChunkCache chunkSource;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final WeatherData weatherData = new WeatherData();
    private final LongSet forced = LongSets.synchronize(new LongOpenHashSet());

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, Terrain terrain) {
        super(dimension, type);
        this.server = server;
        this.terrain = terrain;
        this.chunkSource = new ServerChunkCache(this, terrain);
    }

    @Override public MinecraftServer getServer() { return server; }
    public long getSeed() { return terrain.seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public ServerClockManager clockManager() { return server.clockManager(); }
    public WeatherData getWeatherData() { return weatherData; }
    @Override public boolean isRaining() { return weatherData.isRaining(); }
    @Override public boolean isThundering() { return weatherData.isThundering(); }

    /** Total ticks of this dimension's default clock (0 when it has none). */
    public long getDefaultClockTime() { return dimensionType().defaultClock().map(c -> clockManager().getTotalTicks(c)).orElse(0L); }

    /** Day runs from tick 23460 to 12541 of the 24000-tick day; a thunderstorm darkens the sky all day. */
    @Override
    public boolean isBrightOutside() {
        long time = Math.floorMod(getDefaultClockTime(), 24_000L);
        return dimensionType().defaultClock().isPresent() && !isThundering() && (time < 12_542L || time >= 23_460L);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) { return chunkSource.getChunk(chunkX, chunkZ, true); }
    @Override public boolean hasChunk(int chunkX, int chunkZ) { return chunkSource.hasChunk(chunkX, chunkZ); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return terrain.blockAt(null, pos.getY());
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state) != null;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkSource.getChunkNow(x >> 4, z >> 4);
        return chunk != null ? chunk.getHeight(type, x, z) : getMinY();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk chunk = chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        String biome = chunk != null ? chunk.biomeAt(pos.getX(), pos.getZ()) : terrain.column(pos.getX(), pos.getZ()).biome;
        return BuiltInRegistries.BIOME.wrapAsHolder(BuiltInRegistries.BIOME.getValue(Identifier.withDefaultNamespace(biome)));
    }

    public boolean setChunkForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        boolean changed = add ? forced.add(key) : forced.remove(key);
        if (add) getChunk(chunkX, chunkZ);
        return changed;
    }

    public LongSet getForceLoadedChunks() { return LongSets.unmodifiable(forced); }

    /**
     * Returns a snapshot copy, while the game's players() hands back its live list.
     */
    public List<ServerPlayer> players() { return List.copyOf(players); }

    public void addPlayer(ServerPlayer player) { players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }

    /**
     * Uses a fixed square of two chunks each way around each player, where the game's view
     * distance comes from the server settings.
     */
    boolean isNearPlayer(int chunkX, int chunkZ) {
        for (ServerPlayer p : players) {
            if (Math.abs((p.getBlockX() >> 4) - chunkX) <= VIEW_DISTANCE && Math.abs((p.getBlockZ() >> 4) - chunkZ) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** Loads the chunks around a position (where a player is or arrives). */
    void loadAround(double x, double z) {
        int cx = (int) Math.floor(x) >> 4, cz = (int) Math.floor(z) >> 4;
        for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
            for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) getChunk(cx + dx, cz + dz);
        }
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        // The add packet goes out once, to players within 64 blocks at that moment, while the game
        // tracks each entity and sends it to players as they come into its tracking range.
        broadcastNear(entity.getX(), entity.getY(), entity.getZ(), 64, null,
                new ClientboundAddEntityPacket(entity.getId(), entity.describe(), entity.getX(), entity.getY(), entity.getZ()));
        return true;
    }

    /** Called when an entity is discarded. */
    public void removeEntity(Entity entity) { entities.remove(entity); }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        broadcastNear(entity.getX(), entity.getY(), entity.getZ(), 64, null,
                new ClientboundEntityEventPacket(entity.getId(), entity.describe(), event));
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            // Matches an entity when its position point lies in the box, while the game matches
            // any entity whose bounding box intersects it.
            if (type.isInstance(e) && box.contains(e.getX(), e.getY(), e.getZ()) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        for (ServerPlayer p : players) {
            if (type.isInstance(p) && box.contains(p.getX(), p.getY(), p.getZ()) && filter.test(type.cast(p))) out.add(type.cast(p));
        }
        return out;
    }

    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        broadcastNear(x, y, z, volume > 1.0f ? 16.0 * volume : 16.0, except,
                new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source, x, y, z, volume, pitch, random().nextLong()));
    }

    private java.util.Random random() { return java.util.concurrent.ThreadLocalRandom.current(); }

    /** Sends particles to one player; false when the player is in another level or too far away. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                            double x, double y, double z, int count,
                                                            double xDist, double yDist, double zDist, double maxSpeed) {
        if (player.level() != this) return false;
        double range = overrideLimiter ? 512 : 32;
        if (player.position().distanceToSqr(x, y, z) > range * range) return false;
        player.connection.send(new ClientboundLevelParticlesPacket(particle, overrideLimiter, alwaysShow, x, y, z, xDist, yDist, zDist, maxSpeed, count));
        return true;
    }

    /** Sends particles to every player close enough; returns how many got them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                        double xDist, double yDist, double zDist, double maxSpeed) {
        int sent = 0;
        for (ServerPlayer p : players) {
            if (sendParticles(p, particle, false, false, x, y, z, count, xDist, yDist, zDist, maxSpeed)) sent++;
        }
        return sent;
    }

    private void broadcastNear(double x, double y, double z, double range, Player except, Packet packet) {
        for (ServerPlayer p : players) {
            if (p != except && p.position().distanceToSqr(x, y, z) <= range * range) p.connection.send(packet);
        }
    }

    /** One game tick of this level: weather, entities, players and chunk unloading. */
    public void tick() {
        weatherData.tick();
        for (Entity e : entities) e.tick();
        for (ServerPlayer p : players) p.tick();
        chunkSource.tick(server.getTickCount());
    }

    /** A land spot near the origin to place new players (the world spawn). */
    public BlockPos findSpawn() {
        for (int r = 0; r < 512; r += 8) {
            for (int i = 0; i < Math.max(1, r); i++) {
                double a = Math.PI * 2 * i / Math.max(1, r);
                int x = (int) Math.round(Math.cos(a) * r), z = (int) Math.round(Math.sin(a) * r);
                int y = getChunk(x >> 4, z >> 4).getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockState ground = getBlockState(new BlockPos(x, y - 1, z));
                if (y > getMinY() && ground.blocksMotion() && ground.getFluidState().isEmpty() && y < getMaxY() - 2
                        && getBlockState(new BlockPos(x, y + 1, z)).isAir()) {
                    return new BlockPos(x, y, z);
                }
            }
        }
        return new BlockPos(0, getChunk(0, 0).getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
    }

}
