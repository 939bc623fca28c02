/*
 * Adapts a Redis accessor to the MetricBucketStore interface, forwarding inserts, expiry purges
 * and range scans to it unchanged. The only thing it adds is retention: each insert passes the
 * supplier's current value to the accessor. A supplier tied to live configuration can therefore
 * change retention without rebuilding the store.
 */
package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.common.database.options.RedisMetricBucketAccessor;

import java.util.List;
import java.util.Objects;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Redis-backed {@link MetricBucketStore} thin wrapper.</p>
 * <p>Delegates directly to {@link RedisMetricBucketAccessor}.</p>
 * <p>No schema-bootstrap step.</p>
 */
public final class RedisMetricBucketStore implements MetricBucketStore {

    private final RedisMetricBucketAccessor accessor;
    private final LongSupplier retentionSecondsSupplier;

    /**
     * <p>Creates a Redis-backed store with a dynamic retention supplier.</p>
     *
     * @param accessor                  the underlying Redis accessor, non-null
     * @param retentionSecondsSupplier  supplies the retention window in seconds, read on each insert
     */
    public RedisMetricBucketStore(RedisMetricBucketAccessor accessor, LongSupplier retentionSecondsSupplier) {
        this.accessor = Objects.requireNonNull(accessor, "accessor");
        this.retentionSecondsSupplier = Objects.requireNonNull(retentionSecondsSupplier, "retentionSecondsSupplier");
    }

    /**
     * <p>Convenience constructor with a fixed retention window.</p>
     *
     * @param accessor         the underlying Redis accessor, non-null
     * @param retentionSeconds retention window in seconds
     */
    public RedisMetricBucketStore(RedisMetricBucketAccessor accessor, long retentionSeconds) {
        // The fixed value is captured once in the lambda, so later configuration changes never
        // reach a store built this way.
        this(accessor, () -> retentionSeconds);
    }

    @Override
    public void bootstrapSchema() {
        // Nothing to bootstrap for Redis.
    }

    @Override
    public int insertBatchIdempotent(List<MetricBucketRow> rows) {
        // The supplier is evaluated once per batch, so every row in one call gets the same
        // retention window.
        return accessor.insertMetricBuckets(rows, retentionSecondsSupplier.getAsLong());
    }

    @Override
    public int deleteExpired(String backendId, long cutoffEpochExclusive) {
        // The accessor's count is returned as is; this store adds no checks on backendId or the
        // cutoff.
        return accessor.purgeExpiredMetricBuckets(backendId, cutoffEpochExclusive);
    }

    @Override
    public List<MetricBucketRow> rangeScan(@Nullable String backendId, String metricKey, long fromEpochInclusive, long toEpochInclusive) {
        // A null backendId is passed through unchanged, and its meaning is left to the accessor.
        return accessor.queryMetricBuckets(backendId, metricKey, fromEpochInclusive, toEpochInclusive);
    }
}
