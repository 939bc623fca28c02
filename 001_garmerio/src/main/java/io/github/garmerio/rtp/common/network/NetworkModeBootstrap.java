/*
 * Starts and stops network mode from advanced/network.yml. boot does nothing while
 * network.enabled is false, and refuses without a network.serverId. Otherwise it publishes itself
 * as LIVE, starts the queue entry reaper (queue.entryTtlMs) and, when
 * metrics.networkTimeSeries.publish is on, registers the metric time series publisher: every
 * heartbeat.intervalMs it samples this backend, and each time a tier window closes it turns the
 * window's samples into one row per metric and flushes them to the store transport.type names
 * (redis, in-memory, else the SQL database). The plug-in also asks it for the join trigger, the
 * waitlist quit listener and the waitlist command guard; all three do nothing unless network mode
 * is live. shutdown publishes the open window's rows, then undoes boot.
 */
package io.github.garmerio.rtp.common.network;

import io.github.garmerio.metrics.api.MetricsSnapshot;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.api.metrics.MetricTimeSeriesPublisher;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.common.database.options.RedisMetricBucketAccessor;
import io.github.garmerio.rtp.common.metrics.CoreMetrics;
import io.github.garmerio.rtp.common.metrics.networkTimeSeries.InMemoryMetricBucketStore;
import io.github.garmerio.rtp.common.metrics.networkTimeSeries.MetricBucketStore;
import io.github.garmerio.rtp.common.metrics.networkTimeSeries.NetworkMetricTimeSeriesPublisher;
import io.github.garmerio.rtp.common.metrics.networkTimeSeries.NetworkTimeSeriesConfig;
import io.github.garmerio.rtp.common.metrics.networkTimeSeries.RedisMetricBucketStore;
import io.github.garmerio.rtp.common.metrics.networkTimeSeries.SqlMetricBucketStore;
import io.github.garmerio.rtp.common.network.NetworkStatusCache.QueueStatus;
import io.github.garmerio.rtp.common.network.NetworkStatusCache.State;
import io.github.garmerio.rtp.common.network.pluginmessage.NetworkBridge;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.util.DurationParser;
import io.github.garmerio.rtp.common.selection.region.util.TemporalUnit;
import io.github.garmerio.rtp.proxy.common.spi.NetworkRequestQueue;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;

/** Network mode lifecycle. */
public final class NetworkModeBootstrap {

    /** The booted network mode, or null while network mode is off. */
    public static volatile NetworkModeBootstrap LIVE;

    /** Advances on every boot; stamped on the rows as their config generation. */
    private static final AtomicLong GENERATION = new AtomicLong();

    private final NetworkStatusCache statusCache = new NetworkStatusCache();
    private final LobbyDispatchRetryQueue lobbyRetryQueue = new LobbyDispatchRetryQueue();
    private final List<AutoCloseable> subscriptions = new ArrayList<>();
    private volatile String serverId;
    private NetworkQueueEntryReaper reaper;
    private NetworkMetricTimeSeriesPublisher publisher;
    private BackendStateSampler sampler;
    private RespPool respPool;
    private NetworkBridge bridge;
    private AbstractSQLDatabaseAccessor boundDatabase;
    private Object sampleTimer;
    private long generation;

    /** Samples of the open window, per metric key. */
    private final Map<String, List<Double>> windowSamples = new LinkedHashMap<>();
    private long windowStart = -1L;
    private int windowSeconds;

    public String serverId() {
        return serverId;
    }

    public NetworkStatusCache statusCache() {
        return statusCache;
    }

    public LobbyDispatchRetryQueue lobbyRetryQueue() {
        return lobbyRetryQueue;
    }

    /**
     * The network.yml of the data folder: {@code advanced/network.yml}, or a root-level
     * {@code network.yml} left by an older layout; when neither exists the bundled default is
     * written to {@code advanced/network.yml} (the file NetworkTimeSeriesConfig reads).
     */
    public static File ensureNetworkYml(File dataFolder, Class<?> owner) throws IOException {
        File file = new File(dataFolder, "advanced" + File.separator + "network.yml");
        if (file.isFile()) return file;
        File legacy = new File(dataFolder, "network.yml");
        if (legacy.isFile()) return legacy;
        try (InputStream in = owner.getClassLoader().getResourceAsStream("advanced/network.yml")) {
            if (in == null) throw new FileNotFoundException("bundled advanced/network.yml is missing");
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** {@code routing.lobbyMode}, read before anything else starts. */
    public static boolean readLobbyModeEarly(File networkYml) throws IOException {
        return bool(RtpYamlConfig.load(networkYml).get("routing.lobbyMode"));
    }

    public synchronized void boot(File networkYml) throws IOException {
        RtpYamlConfig yaml = RtpYamlConfig.load(networkYml);
        if (!bool(yaml.get("network.enabled"))) {
            RTPRuntime.log(Level.FINE, "[RTP] network.enabled is false; network mode stays off");
            return;
        }
        Object id = yaml.get("network.serverId");
        if (id == null || id.toString().isBlank()) {
            RTPRuntime.log(Level.WARNING, "[RTP] network.enabled is true but network.serverId is empty; network mode refused");
            return;
        }
        serverId = id.toString().trim();
        generation = GENERATION.incrementAndGet();
        String transport = String.valueOf(yaml.get("transport.type") == null ? "auto" : yaml.get("transport.type"))
                .trim().toLowerCase(Locale.ROOT);
        long heartbeatMs = durationMs(yaml.get("heartbeat.intervalMs"), 1_000L);
        long heartbeatTicks = Math.max(1L, heartbeatMs / 50L);

        if (transport.equals("sql") && ActiveDatabase.accessor() instanceof AbstractSQLDatabaseAccessor sql) {
            sql.bindNetworkState(statusCache);
            boundDatabase = sql;
        }
        Supplier<NetworkBridge> bridges = NetworkHooks.bridgeFactory();
        if (bridges != null) bridge = bridges.get();
        Function<Boolean, BackendStateSampler> samplers = NetworkHooks.backendStateSamplerFactory();
        sampler = samplers != null ? samplers.apply(NetworkHooks.lobbyMode()) : NetworkModeBootstrap::sampleCoreMetrics;
        LIVE = this;

        reaper = new NetworkQueueEntryReaper(this::cancel, statusCache,
                durationMs(yaml.get("queue.entryTtlMs"), 60_000L), System::currentTimeMillis);
        reaper.start(heartbeatTicks);

        NetworkTimeSeriesConfig series = NetworkTimeSeriesConfig.updateFromYaml(yaml);
        if (series.publish()) {
            publisher = new NetworkMetricTimeSeriesPublisher(NetworkTimeSeriesConfig::resolve,
                    NetworkMetricTimeSeriesPublisher::defaultNetworkModeActive,
                    NetworkMetricTimeSeriesPublisher::defaultBackendId,
                    () -> System.currentTimeMillis() / 1000L,
                    NetworkMetricTimeSeriesPublisher::defaultIsMainOrRegionThread,
                    metricStore(transport, yaml), null);
            MetricTimeSeriesPublisher.register(publisher);
            if (RTPRuntime.scheduler() != null) {
                sampleTimer = RTPRuntime.scheduler().runTaskTimerAsynchronously(
                        () -> samplePass(System.currentTimeMillis() / 1000L), heartbeatTicks, heartbeatTicks);
            } else {
                RTPRuntime.log(Level.WARNING, "[RTP] no scheduler; network metric sampling not started");
            }
        }
        RTPRuntime.log(Level.INFO, "[RTP] network mode on: serverId=" + serverId + ", transport=" + transport
                + ", metric time series " + (series.publish() ? "published" : "off"));
    }

    private MetricBucketStore metricStore(String transport, RtpYamlConfig yaml) {
        switch (transport) {
            case "redis" -> {
                Object port = yaml.get("transport.redis.port");
                Object host = yaml.get("transport.redis.host");
                respPool = new RespPool(host == null ? "localhost" : host.toString(),
                        port instanceof Number n ? n.intValue() : 6379,
                        (int) durationMs(yaml.get("transport.readTimeoutMs"), 5_000L), 4);
                return new RedisMetricBucketStore(new RedisMetricBucketAccessor(respPool),
                        () -> NetworkTimeSeriesConfig.resolve().retentionSeconds());
            }
            case "in-memory", "memory" -> {
                return new InMemoryMetricBucketStore();
            }
            default -> {
                return new SqlMetricBucketStore();
            }
        }
    }

    /**
     * One sampling pass at {@code nowEpochSeconds}: closes the open window when a new one has
     * begun (its rows are enqueued and flushed), then adds the sampler's readings to the window.
     */
    synchronized void samplePass(long nowEpochSeconds) {
        if (publisher == null) return;
        int width = NetworkTimeSeriesConfig.resolve().tierWindowSeconds();
        long start = nowEpochSeconds - Math.floorMod(nowEpochSeconds, width);
        if (windowStart >= 0L && start != windowStart) publishWindow();
        windowStart = start;
        windowSeconds = width;
        sampler.sample().forEach((key, value) -> {
            if (value != null && Double.isFinite(value)) {
                windowSamples.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            }
        });
    }

    /** Enqueues the open window's rows (one per metric) and flushes them to the store. */
    private void publishWindow() {
        for (Map.Entry<String, List<Double>> e : windowSamples.entrySet()) {
            publisher.enqueue(row(e.getKey(), e.getValue()));
        }
        windowSamples.clear();
        publisher.flush();
    }

    private MetricBucketRow row(String metricKey, List<Double> samples) {
        List<Double> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        double sum = 0.0;
        for (double v : sorted) sum += v;
        int n = sorted.size();
        // Nearest-rank 95th percentile: the smallest sample with at least 95 % at or below it.
        double p95 = sorted.get((int) Math.ceil(0.95 * n) - 1);
        return new MetricBucketRow(serverId, metricKey, windowStart, windowSeconds, n, sum / n,
                sorted.get(0), sorted.get(n - 1), p95, generation);
    }

    private static Map<String, Double> sampleCoreMetrics() {
        MetricsSnapshot snap = CoreMetrics.instance().snapshot();
        Map<String, Double> out = new LinkedHashMap<>();
        out.put("rtp.tps", snap.tps1m);
        out.put("rtp.mspt", snap.mspt);
        out.put("rtp.players", (double) snap.playerCount);
        return out;
    }

    /** The network queue as this server runs it: a cancel ends the player's entry here. */
    private CompletableFuture<Void> cancel(UUID playerId, NetworkRequestQueue.CancelReason reason) {
        String target = statusCache.get(playerId).map(QueueStatus::targetServer).orElse(null);
        statusCache.put(playerId, new QueueStatus(State.CANCELLED, target, System.currentTimeMillis()));
        lobbyRetryQueue.release(playerId);
        RTPRuntime.log(Level.FINE, "[RTP] network queue entry of " + playerId + " cancelled: " + reason);
        return CompletableFuture.completedFuture(null);
    }

    /** A player joining this server with an entry dispatched here has arrived: the entry completes. */
    public void registerJoinTriggerSource() throws Exception {
        subscribe(true, playerId -> statusCache.get(playerId).ifPresent(status -> {
            if (status.state() == State.DISPATCHED && serverId.equals(status.targetServer())) {
                statusCache.put(playerId, new QueueStatus(State.COMPLETED, serverId, System.currentTimeMillis()));
            }
        }));
    }

    /** A player who quits while waiting in the network queue loses the place. */
    public void registerWaitlistQuitListener() throws Exception {
        subscribe(false, playerId -> {
            if (statusCache.get(playerId).map(QueueStatus::nonTerminal).orElse(false)) {
                cancel(playerId, NetworkRequestQueue.CancelReason.PLAYER_QUIT);
            }
            lobbyRetryQueue.release(playerId);
        });
    }

    private synchronized void subscribe(boolean join, Consumer<UUID> handler) throws Exception {
        if (LIVE != this || RTPRuntime.serverAccessor() == null) return;
        var hook = RTPRuntime.serverAccessor().getPlayerLifecycleHook();
        subscriptions.add(join ? hook.onPlayerJoin(handler) : hook.onPlayerQuit(handler));
    }

    /**
     * Refuses a player who is still waiting in the network queue or held for a lobby retry; null
     * while network mode is off.
     */
    public Predicate<RTPCommandSender> waitlistCommandGuard() {
        if (LIVE != this) return null;
        return sender -> !(sender instanceof RTPPlayer player)
                || !(statusCache.get(player.uuid()).map(QueueStatus::nonTerminal).orElse(false)
                || lobbyRetryQueue.holds(player.uuid()));
    }

    public synchronized void shutdown() {
        if (sampleTimer != null && RTPRuntime.scheduler() != null) RTPRuntime.scheduler().cancelTask(sampleTimer);
        sampleTimer = null;
        if (reaper != null) reaper.shutdown();
        reaper = null;
        for (AutoCloseable subscription : subscriptions) {
            try {
                subscription.close();
            } catch (Exception e) {
                RTPRuntime.log(Level.FINE, "[RTP] network subscription close failed: " + e.getMessage());
            }
        }
        subscriptions.clear();
        if (publisher != null) {
            // The open window is published too; flush refuses the main thread the stop may run on.
            if (windowStart >= 0L) {
                try {
                    CompletableFuture.runAsync(this::publishWindow).join();
                } catch (RuntimeException e) {
                    RTPRuntime.log(Level.WARNING, "[RTP] last metric window not published: " + e.getMessage());
                }
            }
            MetricTimeSeriesPublisher.clear();
            publisher = null;
            NetworkTimeSeriesConfig.clearActiveOverride();
        }
        windowSamples.clear();
        windowStart = -1L;
        if (respPool != null) respPool.close();
        respPool = null;
        if (bridge != null) bridge.close();
        bridge = null;
        if (boundDatabase != null) boundDatabase.bindNetworkState(null);
        boundDatabase = null;
        if (LIVE == this) LIVE = null;
    }

    private static boolean bool(Object raw) {
        return raw instanceof Boolean b ? b : raw != null && Boolean.parseBoolean(raw.toString().trim());
    }

    /** Milliseconds of a duration setting (a number of ms, or text such as "5s"); def when absent or bad. */
    private static long durationMs(Object raw, long def) {
        DurationParser.ParsedDuration parsed = raw == null ? null : DurationParser.parse(String.valueOf(raw), TemporalUnit.MILLISECOND);
        if (parsed == null || !Double.isFinite(parsed.toMillis()) || parsed.toMillis() <= 0) return def;
        return Math.round(parsed.toMillis());
    }
}
