/*
 * Stores metric buckets in Redis, one sorted set per backend and metric key, scored by window
 * start. Inserts skip a window start that is already stored and can refresh a key's expiry. Purges
 * remove scores below a cutoff. Queries collect rows in a score range from one backend or from
 * every backend this instance has written to, then sort them. Every Redis call goes through
 * CommandExecutor, either a caller's transport or a RespPool. Command failures are logged and
 * skipped, so batch methods return partial results instead of throwing. The purge-all-metrics and
 * all-backends paths depend on the in-memory knownBackends and knownMetricKeys sets.
 */
package io.github.garmerio.rtp.common.database.options;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespConnection;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespPool;
import io.github.garmerio.rtp.proxy.common.transport.redis.resp.RespProtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/// Redis storage for normalized metric buckets using one sorted set per backend+metric.
///
/// Key format:
/// - `rtp:metric:{backendId}:{metricKey}`
///
/// Score:
/// - `windowStartEpoch`
///
/// Member:
/// - packed bucket payload produced by [MetricBucketRow#packRedisMember()]
///
/// This class depends on a small [CommandExecutor] so callers can use either a [RespPool]
/// or a custom command transport implementation.
public final class RedisMetricBucketAccessor {
    public static final String KEY_PREFIX = "rtp:metric:";

    private final CommandExecutor executor;
    /**
     * Filled only by insertMetricBuckets on this instance and never cleared, so all-backend
     * queries see only backends inserted since construction.
     */
    private final Set<String> knownBackends = ConcurrentHashMap.newKeySet();
    /**
     * Same lifetime as knownBackends; the backend-wide purge only visits metric keys recorded
     * here.
     */
    private final Set<String> knownMetricKeys = ConcurrentHashMap.newKeySet();

    public RedisMetricBucketAccessor(RespPool pool) {
        Objects.requireNonNull(pool, "pool");
        // Each command borrows a pooled connection and returns it through try-with-resources, even
        // if the command throws.
        this.executor = args -> {
            try (RespConnection conn = pool.getResource()) {
                return conn.executeCommand(args);
            }
        };
    }

    public RedisMetricBucketAccessor(CommandExecutor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    public static String keyFor(String backendId, String metricKey) {
        if (backendId == null || backendId.isBlank()) {
            throw new IllegalArgumentException("backendId must not be null or blank");
        }
        if (metricKey == null || metricKey.isBlank()) {
            throw new IllegalArgumentException("metricKey must not be null or blank");
        }
        // For example, backendId "lobby" and metricKey "tps" give "rtp:metric:lobby:tps".
        return KEY_PREFIX + backendId + ":" + metricKey;
    }

    public int insertMetricBuckets(List<MetricBucketRow> rows, long retentionSeconds) {
        if (rows == null || rows.isEmpty()) return 0;
        // Every row is null-checked before any write, so a null element rejects the whole batch
        // with nothing written.
        for (MetricBucketRow row : rows) {
            if (row == null) {
                throw new IllegalArgumentException("MetricBucketRow element must not be null");
            }
        }

        int inserted = 0;
        for (MetricBucketRow row : rows) {
            String key = keyFor(row.backendId(), row.metricKey());
            String score = String.valueOf(row.windowStartEpoch());
            knownBackends.add(row.backendId());
            knownMetricKeys.add(row.metricKey());
            try {
                // Keep one row per bucket start per series:
                // if this timestamp already exists, skip re-adding.
                Object existing = executor.execute("ZRANGEBYSCORE", key, score, score);
                if (existing instanceof List<?> list && !list.isEmpty()) {
                    continue;
                }

                String packed = row.packRedisMember();
                Object zaddRes = executor.execute("ZADD", key, score, packed);
                // EXPIRE applies to the whole sorted set, so each insert resets the series' time
                // to live rather than expiring single buckets.
                if (retentionSeconds > 0L) {
                    executor.execute("EXPIRE", key, String.valueOf(retentionSeconds));
                }
                // Counts what ZADD reports as added; a non-numeric reply is counted as one insert.
                if (zaddRes instanceof Number n) {
                    inserted += Math.max(0, n.intValue());
                } else {
                    inserted += 1;
                }
            } catch (Exception e) {
                // A failure on one row is logged and the loop moves on, so the return value counts
                // only rows that went in.
                RTPRuntime.log(Level.WARNING,
                        "[RTP][MetricsTimeSeries] Failed to ZADD metric bucket for key=" + key + ": " + e.getMessage(),
                        e);
            }
        }
        return inserted;
    }

    public int purgeExpiredMetricBuckets(String backendId, String metricKey, long cutoffEpochExclusive) {
        // Blank arguments return 0 here instead of letting keyFor throw.
        if (backendId == null || backendId.isBlank()) return 0;
        if (metricKey == null || metricKey.isBlank()) return 0;

        String key = keyFor(backendId, metricKey);
        try {
            // The "(" prefix makes the bound exclusive: with cutoff 1000, score 999 is removed and
            // 1000 is kept.
            Object res = executor.execute("ZREMRANGEBYSCORE", key, "-inf", "(" + cutoffEpochExclusive);
            if (!(res instanceof Number n)) return 0;
            return n.intValue();
        } catch (Exception e) {
            RTPRuntime.log(Level.WARNING,
                    "[RTP][MetricsTimeSeries] Failed to ZREMRANGEBYSCORE for key=" + key + ": " + e.getMessage(),
                    e);
            return 0;
        }
    }

    public int purgeExpiredMetricBuckets(String backendId, long cutoffEpochExclusive) {
        if (backendId == null || backendId.isBlank()) return 0;
        int removed = 0;
        // Iterates a snapshot so concurrent inserts adding metric keys do not affect this loop.
        Set<String> metrics = new LinkedHashSet<>(knownMetricKeys);
        for (String metricKey : metrics) {
            removed += purgeExpiredMetricBuckets(backendId, metricKey, cutoffEpochExclusive);
        }
        return removed;
    }

    public List<MetricBucketRow> queryMetricBuckets(@Nullable String backendId,
                                                    String metricKey,
                                                    long fromEpochInclusive,
                                                    long toEpochInclusive) {
        if (metricKey == null || metricKey.isBlank()) return Collections.emptyList();
        if (toEpochInclusive < fromEpochInclusive) return Collections.emptyList();

        // Null, blank, "all" (any case) or "*" all mean every known backend.
        boolean allBackends = backendId == null ||
                backendId.isBlank() ||
                "all".equalsIgnoreCase(backendId) ||
                "*".equals(backendId);
        Set<String> targetBackends = allBackends
                ? new LinkedHashSet<>(knownBackends)
                : Collections.singleton(backendId);

        List<MetricBucketRow> out = new ArrayList<>();
        String minScore = String.valueOf(fromEpochInclusive);
        String maxScore = String.valueOf(toEpochInclusive);

        for (String bId : targetBackends) {
            String key = keyFor(bId, metricKey);
            try {
                Object rep = executor.execute("ZRANGEBYSCORE", key, minScore, maxScore);
                // A reply that is not a list is skipped for that backend.
                if (!(rep instanceof List<?> elements)) continue;
                for (Object el : elements) {
                    String member = decodeElement(el);
                    if (member == null || member.isBlank()) continue;
                    out.add(MetricBucketRow.unpackRedisMember(bId, metricKey, member));
                }
            } catch (Exception e) {
                RTPRuntime.log(Level.WARNING,
                        "[RTP][MetricsTimeSeries] Failed to ZRANGEBYSCORE for key=" + key + ": " + e.getMessage(),
                        e);
            }
        }

        // Orders rows by window start, then backend id, so rows merged from several backends
        // interleave by time.
        out.sort(Comparator.comparingLong(MetricBucketRow::windowStartEpoch)
                .thenComparing(MetricBucketRow::backendId));
        return Collections.unmodifiableList(out);
    }

    private static String decodeElement(Object el) {
        if (el == null) return null;
        // Byte-array elements are decoded as UTF-8; anything else falls back to toString.
        if (el instanceof byte[] bytes) return RespProtocol.toUtf8(bytes);
        return el.toString();
    }

    @FunctionalInterface
    public interface CommandExecutor {
        Object execute(String... args) throws IOException;
    }
}
