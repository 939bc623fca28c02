/*
 * Checks when network mode turns on and what it publishes. The bundled file, or one with an empty
 * serverId, leaves it off. A configured server publishes one closed metric window per minute to
 * SQL or Redis. The sampler factory feeds fixed TPS values, samplePass drives the windows with
 * explicit epoch seconds, and the publisher's range scan checks the stored row. Shutdown must
 * clear LIVE, the publisher registration and the SQL binding. The Redis run needs a reachable
 * server and deletes its key afterwards.
 */
package io.github.garmerio.rtp.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.api.metrics.MetricTimeSeriesPublisher;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespConnection;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespPool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Redis address from system properties rtp.test.redis.host/port, defaulting to the local server. */
class NetworkModeBootstrapTest {

    private final NetworkModeBootstrap bootstrap = new NetworkModeBootstrap();

    @AfterEach
    void tearDown() {
        // Shutdown runs after every test, and the sampler factory is reset, because both are
        // shared beyond this instance.
        bootstrap.shutdown();
        NetworkHooks.setBackendStateSamplerFactory(null);
    }

    /**
     * Writes the body first; the tests rely on ensureNetworkYml returning this same path with the
     * written body in place.
     */
    private static File networkYml(Path dir, String body) throws Exception {
        Path file = dir.resolve("advanced/network.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, body);
        return NetworkModeBootstrap.ensureNetworkYml(dir.toFile(), NetworkModeBootstrapTest.class);
    }

    @Test
    void staysOffWithTheBundledFileAndWithoutServerId(@TempDir Path dir) throws Exception {
        // With no file present, the bundled network.yml is written and its path returned.
        File bundled = NetworkModeBootstrap.ensureNetworkYml(dir.toFile(), NetworkModeBootstrapTest.class);
        assertEquals(dir.resolve("advanced/network.yml").toFile(), bundled);
        assertFalse(NetworkModeBootstrap.readLobbyModeEarly(bundled));
        bootstrap.boot(bundled);
        assertNull(NetworkModeBootstrap.LIVE);
        // Enabled but with an empty serverId, network mode still stays off.
        bootstrap.boot(networkYml(dir, "network:\n  enabled: true\n  serverId: \"\"\n"));
        assertNull(NetworkModeBootstrap.LIVE);
        assertNull(bootstrap.waitlistCommandGuard());
    }

    @ParameterizedTest
    @ValueSource(strings = {"sql", "redis"})
    void publishesClosedMetricWindowsToTheConfiguredStore(String transport, @TempDir Path dir) throws Exception {
        // A random server id keeps runs from reading each other's rows in shared stores.
        String server = "backend-" + UUID.randomUUID();
        File yml = networkYml(dir, "network:\n  enabled: true\n  serverId: " + server + "\n"
                + "transport:\n  type: " + transport + "\n  redis:\n"
                + "    host: " + System.getProperty("rtp.test.redis.host", "127.0.0.1") + "\n"
                + "    port: " + System.getProperty("rtp.test.redis.port", "6379") + "\n"
                + "metrics:\n  networkTimeSeries:\n    publish: true\n    tier: 24h@1m\n");
        // The folder has no database.yml, so this accessor uses the default store.
        AbstractSQLDatabaseAccessor sql = AbstractSQLDatabaseAccessor.fromConfig(dir.toFile());
        sql.start();
        ActiveDatabase.setAccessor(sql);
        Iterator<Double> tps = List.of(20.0, 18.0, 19.0, 17.0).iterator();
        // Each sample takes the next of the four TPS values; a fifth call would throw
        // NoSuchElementException.
        NetworkHooks.setBackendStateSamplerFactory(lobby -> () -> Map.of("rtp.tps", tps.next()));
        try {
            bootstrap.boot(yml);
            assertSame(bootstrap, NetworkModeBootstrap.LIVE);
            // A network state binding is set on the SQL accessor only for the sql transport.
            assertEquals(transport.equals("sql"), sql.getNetworkStateBinding() != null);
            // Recent windows: the flush's retention sweep deletes rows older than 7 days.
            long w = System.currentTimeMillis() / 1000L / 60L * 60L - 600L;
            // The first three passes fall in window w and take 20, 18 and 19; the pass at w + 60
            // takes 17 and closes window w.
            bootstrap.samplePass(w);
            bootstrap.samplePass(w + 30);
            bootstrap.samplePass(w + 59);
            bootstrap.samplePass(w + 60); // a new window begins, so w..w+59 is written

            List<MetricBucketRow> rows = MetricTimeSeriesPublisher.instance().rangeScan(server, "rtp.tps", 0, w + 600);
            // Exactly one row: 3 samples, mean (20 + 18 + 19) / 3 = 19, min 18, max 20, and p95
            // 20.
            assertEquals(1, rows.size());
            MetricBucketRow row = rows.get(0);
            assertEquals(w, row.windowStartEpoch());
            assertEquals(60, row.windowSeconds());
            assertEquals(3, row.sampleCount());
            assertEquals(19.0, row.mean(), 1e-9);
            assertEquals(18.0, row.min());
            assertEquals(20.0, row.max());
            assertEquals(20.0, row.p95());
            // The window starting at w + 60 has not closed, so nothing is stored for it.
            assertEquals(0, MetricTimeSeriesPublisher.instance().rangeScan(server, "rtp.tps", w + 60, w + 600).size());
        } finally {
            if (transport.equals("redis")) {
                // The Redis key for this server's metric is deleted so test runs do not pile up
                // data.
                try (RespPool pool = new RespPool(System.getProperty("rtp.test.redis.host", "127.0.0.1"),
                        Integer.parseInt(System.getProperty("rtp.test.redis.port", "6379")), 2_000, 1);
                     RespConnection c = pool.getResource()) {
                    c.executeCommand("DEL", "rtp:metric:" + server + ":rtp.tps");
                }
            }
            // After shutdown, LIVE, the publisher registration and the SQL binding must all be
            // cleared before the accessor is closed.
            bootstrap.shutdown();
            assertNull(NetworkModeBootstrap.LIVE);
            assertFalse(MetricTimeSeriesPublisher.isRegistered());
            assertNull(sql.getNetworkStateBinding());
            ActiveDatabase.setAccessor(null);
            sql.close();
        }
    }
}
