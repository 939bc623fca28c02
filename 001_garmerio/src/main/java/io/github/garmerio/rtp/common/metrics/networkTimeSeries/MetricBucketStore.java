package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Persistence surface for the {@code rtp_metric_bucket} aggregate table.
 *
 * <p>Implementations include {@link SqlMetricBucketStore} and
 * {@link InMemoryMetricBucketStore}.
 */
public interface MetricBucketStore {

    /**
     * Ensures the {@code rtp_metric_bucket} schema exists.
     *
     * @throws RuntimeException when the store cannot be reached.
     */
    void bootstrapSchema();

    /**
     * Persists a batch of bucket rows, skipping rows whose primary key
     * {@code (backendId, metricKey, windowStartEpoch)} is already present.
     *
     * @param batch rows to insert; empty list is allowed.
     * @return number of rows actually inserted.
     */
    int insertBatchIdempotent(List<MetricBucketRow> batch);

    /**
     * Removes all rows for {@code backendId} whose {@code windowStartEpoch}
     * is strictly less than {@code cutoffEpochExclusive}.
     *
     * @param backendId originating backend.
     * @param cutoffEpochExclusive exclusive retention cutoff (epoch seconds).
     * @return number of rows deleted.
     */
    int deleteExpired(String backendId, long cutoffEpochExclusive);

    /**
     * Range-scan a single {@code metricKey} across a wall-clock window.
     * When {@code backendId} is null the scan covers all backends.
     *
     * @param backendId nullable backend filter.
     * @param metricKey metric key to scan.
     * @param fromEpochInclusive inclusive lower bound (epoch seconds).
     * @param toEpochInclusive inclusive upper bound (epoch seconds).
     * @return matching rows.
     */
    List<MetricBucketRow> rangeScan(
        @Nullable String backendId,
        String metricKey,
        long fromEpochInclusive,
        long toEpochInclusive
    );
}
