/*
 * A named area players are teleported into: a world, a shape to pick columns from, a vertical
 * adjustor that finds the height in a column, and the landings held ready (queueManager). Settings
 * come from definitions/regions/<name>.yml; a value "@config" is taken from config.yml's defaults
 * (whole shape or vert section, or one key of it), "@economy" from economy.yml. The world is looked
 * up by name ("[0]" = first loaded world) until it is loaded.
 *
 * A request (teleport) takes a landing held ready for it when there is one, else picks a new
 * column (startCandidate); either way the column, its reserved chunks and the request go to the
 * installed RegionTaskDispatcher, which runs the pipeline task. The background pulse (execute)
 * prepares landings without a player until the kept buffer and login promotions are covered.
 * Consumption of landings is sampled for the governor: rate over the last minute, idleness and
 * distinct players over the last ten minutes. The location store (the database) gives the players'
 * last teleports, so cooldowns outlast a restart.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.api.selection.GenerationContext;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.bit.PipelineCbitCounters;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.enums.BlocksKeys;
import io.github.garmerio.rtp.common.configuration.enums.ConfigKeys;
import io.github.garmerio.rtp.common.configuration.enums.EconomyKeys;
import io.github.garmerio.rtp.common.configuration.enums.RegionKeys;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes.MemoryShape;
import io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors.LinearAdjustor;
import io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors.VerticalAdjustor;
import io.github.garmerio.rtp.common.tasks.scan.ScanTask;
import io.github.garmerio.rtp.common.tasks.teleport.TeleportPipelineTask;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Region {
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toNanos(10);
    private static final long ONE_MINUTE = TimeUnit.MINUTES.toNanos(1);
    /** Fresh landings the pulse starts at most per region and pulse. */
    private static final int STARTS_PER_PULSE = 2;

    private static volatile RegionTaskDispatcher taskDispatcher = RegionTaskDispatcher.NONE;
    /** Where the players' last teleports are stored (the database), or null. */
    private static volatile DatabaseAccessor<?> locationStore;

    public final String name;
    public final RegionQueueManager queueManager;
    public final MemoryShape<?> shape;
    /** Landings being prepared without a player. */
    public final AtomicInteger inFlightCalculations = new AtomicInteger();
    /** Login-reserve landings asked for and not yet stored. */
    public final AtomicInteger pendingKeptPromotions = new AtomicInteger();

    private final String worldName;
    private final String override;
    private final VerticalAdjustor<?> vert;
    private final RegionSettings settings;
    private final long cacheKey;
    private volatile RTPWorld<?> world;
    private final Map<GenerationContext, TeleportData> preparing = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<Consumption> consumptions = new ConcurrentLinkedDeque<>();
    private volatile long lastConsumptionNanos = System.nanoTime();

    private record Consumption(long nanos, UUID playerId) {}

    public Region(String name, String worldName, String override, MemoryShape<?> shape, VerticalAdjustor<?> vert,
                  RegionSettings settings) {
        this.name = name;
        this.worldName = worldName == null ? "[0]" : worldName;
        this.override = override;
        this.shape = shape;
        this.vert = vert;
        this.settings = settings;
        this.queueManager = new RegionQueueManager(settings);
        long hash = 0xcbf29ce484222325L;
        for (char c : (this.worldName + "|" + shape.describe()).toCharArray()) hash = (hash ^ c) * 0x100000001b3L;
        this.cacheKey = hash;
        shape.loadMemory(ScanTask.progressFile(name));
    }

    /** The region written in a region file, its references resolved against {@code configs}. */
    public static Region fromConfig(String name, ConfigParser<RegionKeys> parser, Configs configs) {
        Map<String, Object> defaults = configs == null ? Map.of()
                : configs.getParser(ConfigKeys.class).getMap(ConfigKeys.defaults);
        Map<String, Object> shapeSettings = section(parser, RegionKeys.shape, defaults.get("shape"));
        Map<String, Object> vertSettings = section(parser, RegionKeys.vert, defaults.get("vert"));
        Object unsafe = configs == null ? List.of() : configs.getConfigValue(BlocksKeys.unsafeBlocks, List.of());
        Object price = parser.getConfigValue(RegionKeys.price, 0);
        if (isReference(price)) price = configs == null ? 0 : configs.getConfigValue(EconomyKeys.price, 0);
        int cacheCap = number(parser.getConfigValue(RegionKeys.cacheCap, 4), 4).intValue();
        RegionSettings settings = new RegionSettings(cacheCap, cacheCap, 0,
                Math.max(1, number(parser.getConfigValue(RegionKeys.maxAttempts, 32), 32).intValue()),
                number(price, 0).doubleValue());
        Object override = parser.getConfigValue(RegionKeys.override, null);
        return new Region(name, String.valueOf(parser.getConfigValue(RegionKeys.world, "[0]")),
                override == null ? null : String.valueOf(override), MemoryShape.of(shapeSettings), new LinearAdjustor(vertSettings, unsafe instanceof Collection<?> c ? c : List.of()),
                settings);
    }

    private static boolean isReference(Object value) {
        return value instanceof String text && text.trim().startsWith("@");
    }

    private static Number number(Object value, Number def) {
        if (value instanceof Number n) return n;
        try {
            return value == null ? def : Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The section at the key, with references (whole section or single keys) taken from {@code defaults}. */
    private static Map<String, Object> section(ConfigParser<RegionKeys> parser, RegionKeys key, Object defaults) {
        Map<String, Object> base = defaults instanceof Map<?, ?> m ? copy(m) : new LinkedHashMap<>();
        if (isReference(parser.getConfigValue(key, null))) return base;
        Map<String, Object> own = parser.getMap(key);
        Map<String, Object> out = new LinkedHashMap<>(own);
        out.replaceAll((k, v) -> isReference(v) ? base.get(k) : v);
        base.forEach(out::putIfAbsent);
        return out;
    }

    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    public static void setTaskDispatcher(RegionTaskDispatcher dispatcher) {
        taskDispatcher = dispatcher == null ? RegionTaskDispatcher.NONE : dispatcher;
    }

    public static RegionTaskDispatcher taskDispatcher() {
        return taskDispatcher;
    }

    public static void setLocationStore(DatabaseAccessor<?> store) {
        locationStore = store;
    }

    /** The player's last teleport as stored, or null without a store or record. */
    public static TeleportData storedTeleport(UUID playerId) {
        DatabaseAccessor<?> store = locationStore;
        return store == null ? null : store.getTeleportData(playerId);
    }

    public RTPWorld<?> getWorld() {
        RTPWorld<?> current = world;
        if (current != null && !current.isInactive()) return current;
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        List<RTPWorld<?>> worlds = accessor == null ? null : accessor.getRTPWorlds();
        if (worlds == null || worlds.isEmpty()) return null;
        current = null;
        if (worldName.equals("[0]")) current = worlds.get(0);
        else for (RTPWorld<?> w : worlds) if (w != null && worldName.equalsIgnoreCase(w.name())) current = w;
        world = current;
        return current;
    }

    public String worldName() {
        return worldName;
    }

    /** Region used instead for players without rtp.region.<name>, or null. */
    public String overrideName() {
        return override;
    }

    public RegionSettings getSettings() {
        return settings;
    }

    public VerticalAdjustor<?> getVert() {
        return vert;
    }

    /** Tells saved scans of this region apart from scans made under other settings. */
    public long cacheKey() {
        return cacheKey;
    }

    /** Kept landings missing from a full buffer. */
    public long cacheDeficit() {
        LockFreeLocationBuffer kept = queueManager.keptLocations;
        return Math.max(0, kept.capacity() - kept.size());
    }

    public double sampleConsumptionRatePerTick(long nowNanos) {
        prune(nowNanos);
        long recent = consumptions.stream().filter(c -> nowNanos - c.nanos <= ONE_MINUTE).count();
        return recent / 1200.0;
    }

    public boolean isIdleForTenMinutes(long nowNanos) {
        return nowNanos - lastConsumptionNanos >= TEN_MINUTES;
    }

    public int distinctRecentConsumers(long nowNanos) {
        prune(nowNanos);
        Set<UUID> players = new HashSet<>();
        for (Consumption c : consumptions) if (c.playerId != null) players.add(c.playerId);
        return players.size();
    }

    private void prune(long nowNanos) {
        for (Consumption c; (c = consumptions.peekFirst()) != null && nowNanos - c.nanos > TEN_MINUTES; ) {
            consumptions.pollFirst();
        }
    }

    /** Starts the request: a landing held ready when there is one, else a freshly picked column. */
    public void teleport(TeleportData data, GenerationContext context) {
        long now = System.nanoTime();
        lastConsumptionNanos = now;
        consumptions.addLast(new Consumption(now, context.playerId()));
        prune(now);
        RTPLocation ready = queueManager.poll(context.playerId());
        RTPWorld<?> current = getWorld();
        if (ready != null && current != null && ready.world() == current) {
            ChunkReservation reservation = ready.reservation() != null ? ready.reservation() : reserve(current, ready.coords());
            data.selectedCoords = ready.coords();
            data.attempts++;
            taskDispatcher.dispatchTeleport(data, context, this, ready.coords(), reservation);
            return;
        }
        if (ready != null && ready.reservation() != null) ready.reservation().close();
        startCandidate(data, context);
    }

    /** Picks a column, reserves its chunks and hands it to the pipeline (a context without player prepares a landing to keep). */
    public void startCandidate(TeleportData data, GenerationContext context) {
        RTPWorld<?> current = getWorld();
        if (current == null) {
            TeleportPipelineTask.noWorld(data, context, this);
            return;
        }
        RTPCoords coords = shape.select(ThreadLocalRandom.current());
        data.selectedCoords = coords;
        data.attempts++;
        taskDispatcher.dispatchTeleport(data, context, this, coords, reserve(current, coords));
    }

    private static ChunkReservation reserve(RTPWorld<?> world, RTPCoords coords) {
        return new ReservedChunks(world, coords.x() >> 4, coords.z() >> 4,
                (int) Math.max(TeleportPipelineTask.ConfigCache.viewDistanceSelect, TicketFootprint.ticketDistance()));
    }

    /** One pulse of background work: starts preparing landings while the buffer and login promotions lack some. */
    public void execute() {
        if (getWorld() == null) return;
        long wanted = Math.max(cacheDeficit(), pendingKeptPromotions.get()) - inFlightCalculations.get();
        prepare((int) Math.min(wanted, STARTS_PER_PULSE));
    }

    /** Starts preparing {@code count} landings without a player. */
    public void prepare(int count) {
        for (int i = 0; i < count; i++) {
            inFlightCalculations.incrementAndGet();
            GenerationContext context = new GenerationContext(null, name, System.nanoTime(), new CompletableFuture<>());
            preparing.put(context, new TeleportData(null));
            context.result().whenComplete((result, error) -> {
                preparing.remove(context);
                io.github.garmerio.rtp.api.world.RTPLocation at = result == null || !result.isSuccess() ? null : result.location();
                prepared(at == null ? null : new RTPLocation(at.world(), new RTPCoords(at.x(), at.z()), at.y(), at.getReservation()));
            });
            startCandidate(preparing.get(context), context);
        }
    }

    /** The record of a landing being prepared without a player, or null. */
    public TeleportData preparingData(GenerationContext context) {
        return preparing.get(context);
    }

    /**
     * A landing prepared without a player ends: stored to keep, or (null) given up after too many
     * tries. Kept landings holding more chunks than activeChunkCap are reported to BIT.
     */
    private void prepared(RTPLocation location) {
        inFlightCalculations.decrementAndGet();
        if (location == null) return;
        pendingKeptPromotions.getAndUpdate(n -> Math.max(0, n - 1));
        queueManager.store(location);
        long side = 2 * TeleportPipelineTask.ConfigCache.viewDistanceSelect + 1;
        long held = queueManager.keptLocations.size() * side * side;
        if (held > settings.activeChunkCap()) {
            PipelineCbitCounters.recordChunkTicketHighWater(worldName, held, settings.activeChunkCap());
        }
    }
}
