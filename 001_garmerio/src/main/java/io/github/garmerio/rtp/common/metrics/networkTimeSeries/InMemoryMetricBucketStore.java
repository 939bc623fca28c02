/*
 * Holds metric bucket rows in a concurrent map keyed by backend, metric key and window start, for
 * code that needs a store without a database. Inserts use putIfAbsent, so a row whose key is
 * already stored is skipped and only new rows are counted. Retention deletes one backend's rows
 * older than a cutoff. Range scans filter by metric, backend and inclusive epoch bounds, then
 * return a read-only list sorted by time. Schema bootstrap does nothing except count its calls.
 */
package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * In-memory {@link MetricBucketStore} implementation backed by a
 * {@link ConcurrentHashMap}.
 *
 * <p>No JDBC / PostgreSQL / Bukkit references.
 *
 * <p>Idempotency is enforced by primary-key collision:
 * {@code (backendId, metricKey, windowStartEpoch)}. Calls to
 * {@link #insertBatchIdempotent(List)} silently skip rows whose
 * primary key is already present, returning the count actually stored.
 */
public final class InMemoryMetricBucketStore implements MetricBucketStore {

    /** Composite primary key { backendId, metricKey, windowStartEpoch }. */
    public record PrimaryKey(String backendId, String metricKey, long windowStartEpoch) {
    }

    /**
     * Record equality uses all three key components, so two rows differing in any one of them are
     * stored separately.
     */
    private final ConcurrentHashMap<PrimaryKey, MetricBucketRow> rows = new ConcurrentHashMap<>();
    private final AtomicInteger bootstrapCalls = new AtomicInteger(0);

    @Override
    public void bootstrapSchema() {
        // No-op for in-memory; counted so callers can verify bootstrap hooks fire.
        bootstrapCalls.incrementAndGet();
    }

    @Override
    public int insertBatchIdempotent(List<MetricBucketRow> batch) {
        // Returns 0 without touching the map.
        if (batch == null || batch.isEmpty()) {
            return 0;
        }
        // Validate every element before inserting any.
        for (MetricBucketRow row : batch) {
            if (row == null) {
                throw new IllegalArgumentException("MetricBucketRow batch element must not be null");
            }
        }
        int inserted = 0;
        for (MetricBucketRow row : batch) {
            PrimaryKey pk = new PrimaryKey(row.backendId(), row.metricKey(), row.windowStartEpoch());
            // putIfAbsent is atomic, so only one of several concurrent or same-batch rows with the
            // same key is stored, and the first one wins. Example: a batch of three rows whose
            // first key is already present returns 2.
            if (rows.putIfAbsent(pk, row) == null) {
                inserted++;
            }
        }
        return inserted;
    }

    @Override
    public int deleteExpired(String backendId, long cutoffEpochExclusive) {
        // A null or blank backend id deletes nothing, so no call can sweep every backend at once.
        if (backendId == null || backendId.isBlank()) {
            return 0;
        }
        int removed = 0;
        // The iterator of a ConcurrentHashMap is weakly consistent and supports remove, so the
        // sweep can run while other threads insert; rows added during the sweep may or may not be
        // seen.
        Iterator<Map.Entry<PrimaryKey, MetricBucketRow>> it = rows.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PrimaryKey, MetricBucketRow> entry = it.next();
            PrimaryKey pk = entry.getKey();
            // The comparison is strict: with a cutoff of 6400, a row starting at 6399 is removed
            // and one starting at 6400 is kept.
            if (backendId.equals(pk.backendId()) && pk.windowStartEpoch() < cutoffEpochExclusive) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    @Override
    public List<MetricBucketRow> rangeScan(
            @Nullable String backendId,
            String metricKey,
            long fromEpochInclusive,
            long toEpochInclusive
    ) {
        // A null or blank key, or an upper bound below the lower bound, gives an empty list rather
        // than an exception.
        if (metricKey == null || metricKey.isBlank() || toEpochInclusive < fromEpochInclusive) {
            return Collections.emptyList();
        }
        // Null, blank, "all" in any letter case, or "*" each select every backend.
        boolean allBackends = backendId == null
                || backendId.isBlank()
                || "all".equalsIgnoreCase(backendId)
                || "*".equals(backendId);

        List<MetricBucketRow> out = new ArrayList<>();
        for (MetricBucketRow row : rows.values()) {
            if (!metricKey.equals(row.metricKey())) {
                continue;
            }
            // backendId is non-null here because allBackends is false.
            if (!allBackends && !backendId.equals(row.backendId())) {
                continue;
            }
            long epoch = row.windowStartEpoch();
            if (epoch >= fromEpochInclusive && epoch <= toEpochInclusive) {
                out.add(row);
            }
        }
        // Ascending by epoch, then by backend id.
        out.sort(Comparator.comparingLong(MetricBucketRow::windowStartEpoch)
                .thenComparing(MetricBucketRow::backendId));
        // Callers get a read-only view, so the returned list cannot be changed.
        return Collections.unmodifiableList(out);
    }

    /** Row count snapshot. */
    public int size() {
        return rows.size();
    }

    /** Number of times {@link #bootstrapSchema()} has been invoked. */
    public int bootstrapCallCount() {
        return bootstrapCalls.get();
    }
}
