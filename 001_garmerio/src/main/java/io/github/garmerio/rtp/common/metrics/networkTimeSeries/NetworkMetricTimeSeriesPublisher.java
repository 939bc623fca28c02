/*
 * Buffers metric bucket rows in a lock-free queue and writes them to a MetricBucketStore in capped
 * batches, then deletes this backend's expired rows. A startup gate, checked in the constructor
 * and again in enqueue, isActive and every flush pass, needs publishing enabled in config and
 * network mode active. When the gate is open, the store schema is bootstrapped once. While the
 * gate is closed, enqueued rows are discarded and flushes do nothing. Flush passes and range scans
 * reject main and region threads. Store and warning-sink failures are caught, counted and reported
 * as warnings, so the publisher keeps running.
 */
package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.api.metrics.MetricTimeSeriesPublisher;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.common.network.NetworkModeBootstrap;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Default publisher implementation. Buffers rows in a local write queue
 * and flushes them into the {@code rtp_metric_bucket} store via the
 * {@link MetricBucketStore} SPI (default implementation:
 * {@link SqlMetricBucketStore}).
 *
 * <p>Each flush pass:
 * <ol>
 *   <li>{@link #evaluateStartupGate()} — short-circuit (return 0) when
 *       {@code metrics.networkTimeSeries.publish} is {@code false} or
 *       network mode is not active. Logs a mismatch warning once per
 *       publisher when {@code publish=true} is detected without network
 *       mode. Lazily triggers schema bootstrap on first activation.</li>
 *   <li>Drain up to {@code perPassWriteCap} rows from the local
 *       non-blocking write queue.</li>
 *   <li>Issue a single {@link MetricBucketStore#insertBatchIdempotent
 *       insertBatchIdempotent} call covering the drained batch.</li>
 *   <li>If rows remain queued after the cap, log one warning
 *       summarising the overflow.</li>
 *   <li>Run a retention sweep for the local backend id via
 *       {@link MetricBucketStore#deleteExpired deleteExpired}.</li>
 * </ol>
 *
 * <p>{@link #flushPass(long)} and {@link #rangeScan(String, String, long, long)}
 * throw {@link IllegalStateException} when run on a main/region thread.
 *
 * <p>No Bukkit/Paper API references.
 */
public final class NetworkMetricTimeSeriesPublisher implements MetricTimeSeriesPublisher {

    /**
     * Read on each gate check and flush pass, so configuration changes take effect on the next
     * call; a null result falls back to the default config.
     */
    private final Supplier<NetworkTimeSeriesConfig> configSupplier;
    private final BooleanSupplier networkModeActiveSupplier;
    private final Supplier<String> backendIdSupplier;
    /**
     * Used only by flush, which passes its value to flushPass as the retention reference time.
     */
    private final LongSupplier clockEpochSeconds;
    private final BooleanSupplier mainThreadDetector;
    private final MetricBucketStore store;
    private final Consumer<String> warningSink;

    /**
     * Unbounded lock-free queue shared by enqueuing threads and the flushing thread; only
     * flushPass removes rows.
     */
    private final ConcurrentLinkedQueue<MetricBucketRow> writeQueue =
            new ConcurrentLinkedQueue<>();

    /**
     * Set before the bootstrap call and reset if it fails, so a later gate check retries.
     */
    private final AtomicBoolean schemaBootstrapped = new AtomicBoolean(false);
    private final AtomicBoolean startupMismatchWarned = new AtomicBoolean(false);
    private final AtomicLong overflowWarningCount = new AtomicLong(0L);
    /**
     * Counts flush passes in a row that left a backlog; set back to zero by a pass that empties
     * the queue.
     */
    private final AtomicLong consecutiveOverflowPasses = new AtomicLong(0L);
    private final AtomicLong mismatchWarningCount = new AtomicLong(0L);
    private final AtomicLong storeFailureWarningCount = new AtomicLong(0L);
    private final AtomicLong totalFlushedRows = new AtomicLong(0L);
    private final AtomicLong totalExpiredDeletedRows = new AtomicLong(0L);

    /**
     * Wires the default runtime hooks: configuration from
     * {@link NetworkTimeSeriesConfig#resolve()}, network mode from
     * {@link #defaultNetworkModeActive()}, backend id from
     * {@link #defaultBackendId()}, the wall clock in epoch seconds,
     * {@link #defaultIsMainOrRegionThread()}, a {@link SqlMetricBucketStore}
     * and warnings logged through {@link RTPRuntime}.
     */
    public NetworkMetricTimeSeriesPublisher() {
        // Whole seconds from the system clock, truncated by integer division.
        this(
            NetworkTimeSeriesConfig::resolve,
            NetworkMetricTimeSeriesPublisher::defaultNetworkModeActive,
            NetworkMetricTimeSeriesPublisher::defaultBackendId,
            () -> System.currentTimeMillis() / 1000L,
            NetworkMetricTimeSeriesPublisher::defaultIsMainOrRegionThread,
            new SqlMetricBucketStore(),
            msg -> RTPRuntime.log(Level.WARNING, msg)
        );
    }

    public NetworkMetricTimeSeriesPublisher(
            Supplier<NetworkTimeSeriesConfig> configSupplier,
            BooleanSupplier networkModeActiveSupplier,
            Supplier<String> backendIdSupplier,
            LongSupplier clockEpochSeconds,
            BooleanSupplier mainThreadDetector,
            MetricBucketStore store,
            @Nullable Consumer<String> warningSink
    ) {
        this.configSupplier = Objects.requireNonNull(configSupplier, "configSupplier");
        this.networkModeActiveSupplier = Objects.requireNonNull(networkModeActiveSupplier, "networkModeActiveSupplier");
        this.backendIdSupplier = Objects.requireNonNull(backendIdSupplier, "backendIdSupplier");
        this.clockEpochSeconds = Objects.requireNonNull(clockEpochSeconds, "clockEpochSeconds");
        this.mainThreadDetector = Objects.requireNonNull(mainThreadDetector, "mainThreadDetector");
        this.store = Objects.requireNonNull(store, "store");
        // A null sink is replaced with runtime logging, so emitWarning always has a target.
        this.warningSink = warningSink != null ? warningSink : (msg) -> RTPRuntime.log(Level.WARNING, msg);

        // Evaluate once at construction so a mismatch warning appears
        // immediately, not only on first flush.
        evaluateStartupGate();
    }

    /**
     * Evaluates the startup gate. Returns true iff
     * {@code metrics.networkTimeSeries.publish=true} AND network mode is
     * enabled. Logs a single mismatch warning per publisher when
     * {@code publish=true} is set without network mode. Triggers schema
     * bootstrap on the first activation.
     */
    public boolean evaluateStartupGate() {
        // Every gate check resolves config, so turning publishing off stops enqueue and flush on
        // their next call.
        NetworkTimeSeriesConfig cfg = resolveConfig();
        if (!cfg.publish()) {
            return false;
        }
        boolean networkActive = networkModeActiveSupplier.getAsBoolean();
        if (!networkActive) {
            // The compareAndSet lets exactly one caller per publisher emit the mismatch warning,
            // even when several threads check the gate at once.
            if (startupMismatchWarned.compareAndSet(false, true)) {
                mismatchWarningCount.incrementAndGet();
                emitWarning(
                    "[RTP][MetricsTimeSeries] metrics.networkTimeSeries.publish=true while "
                    + "ADR-036 network mode is disabled; time-series publisher staying "
                    + "dormant (REQ-RTP-METTS-007, S-004)."
                );
            }
            return false;
        }
        // Reached on every open-gate check, but after a successful bootstrap the compareAndSet
        // fails and nothing more is done.
        ensureSchemaBootstrapped();
        return true;
    }

    private void ensureSchemaBootstrapped() {
        if (schemaBootstrapped.compareAndSet(false, true)) {
            try {
                store.bootstrapSchema();
            } catch (RuntimeException e) {
                // Roll back the flag so a later pass can retry.
                schemaBootstrapped.set(false);
                storeFailureWarningCount.incrementAndGet();
                emitWarning(
                    "[RTP][MetricsTimeSeries] Failed to bootstrap rtp_metric_bucket schema: "
                    + e.getMessage()
                    + " (REQ-RTP-METTS-008, S-004)."
                );
            }
        }
    }

    @Override
    public boolean isActive() {
        return evaluateStartupGate();
    }

    @Override
    public void enqueue(MetricBucketRow row) {
        // Null is rejected before the gate, so a null row throws even while the publisher is
        // dormant.
        if (row == null) {
            throw new IllegalArgumentException("MetricBucketRow must not be null (REQ-RTP-METTS-003)");
        }
        // While the gate is closed, the row is dropped silently instead of queued, so nothing
        // builds up for a later pass.
        if (!evaluateStartupGate()) {
            return;
        }
        writeQueue.add(row);
    }

    /**
     * Builds a row from a raw key-value map via
     * {@link MetricBucketRow#fromMap(Map)} and enqueues it.
     *
     * @param rawPayload raw row payload.
     */
    public void enqueueFromMap(Map<String, ?> rawPayload) {
        // Any validation error from fromMap propagates before anything is queued.
        MetricBucketRow validated = MetricBucketRow.fromMap(rawPayload);
        enqueue(validated);
    }

    @Override
    public int flush() {
        return flushPass(clockEpochSeconds.getAsLong());
    }

    /** Flush pass using the given current time in epoch seconds. */
    public int flushPass(long nowEpochSeconds) {
        // The thread check comes first, so a rejected thread neither drains the queue nor touches
        // the store.
        checkOffMainThread("flush");
        if (!evaluateStartupGate()) {
            return 0;
        }

        NetworkTimeSeriesConfig cfg = resolveConfig();
        // With a cap of zero nothing is drained, and every queued row is reported as backlog.
        int cap = cfg.perPassWriteCap();

        // Drain up to `cap` rows from the local non-blocking queue.
        List<MetricBucketRow> batch = new ArrayList<>(Math.min(cap, writeQueue.size()));
        // Polling stops at the cap or when the queue is empty; rows enqueued meanwhile may join
        // this batch or wait for the next pass.
        for (int i = 0; i < cap; i++) {
            MetricBucketRow row = writeQueue.poll();
            if (row == null) {
                break;
            }
            batch.add(row);
        }

        int flushed = 0;
        if (!batch.isEmpty()) {
            try {
                // The store's inserted count is not used; flushed counts the whole drained batch,
                // including rows the store skipped as duplicates.
                store.insertBatchIdempotent(batch);
                flushed = batch.size();
                totalFlushedRows.addAndGet(flushed);
            } catch (RuntimeException e) {
                storeFailureWarningCount.incrementAndGet();
                emitWarning(
                    "[RTP][MetricsTimeSeries] Shared store unreachable during batch flush "
                    + "(batchSize=" + batch.size() + "): " + e.getMessage() + " (S-004)."
                );
                // Put drained rows back so a later pass can retry; cap
                // re-queue to avoid unbounded growth.
                int requeued = 0;
                for (MetricBucketRow r : batch) {
                    // The queue may already hold rows enqueued since the drain. Example: cap 100,
                    // 100 drained, 30 new arrivals: only 70 rows go back and 30 are dropped.
                    // Requeued rows go to the tail, behind those newer rows.
                    if (writeQueue.size() < cap) {
                        writeQueue.add(r);
                        requeued++;
                    }
                }
                int dropped = batch.size() - requeued;
                if (dropped > 0) {
                    overflowWarningCount.incrementAndGet();
                    emitWarning(
                        "[RTP][MetricsTimeSeries] Dropped " + dropped
                        + " metric bucket rows after store failure exceeded buffer cap="
                        + cap + " (S-004)."
                    );
                }
            }
        }

        // Any rows still in the write queue are backlog; log one warning
        // summarising it.
        int deferredOverflow = writeQueue.size();
        // After a failed insert the requeued rows count as backlog here too, so one failure can
        // produce both a drop warning and this warning.
        if (deferredOverflow > 0) {
            long consecutive = consecutiveOverflowPasses.incrementAndGet();
            long totalWarns = overflowWarningCount.incrementAndGet();
            emitWarning(
                "[RTP][MetricsTimeSeries] Per-pass write cap reached: flushed=" + flushed
                + ", perPassWriteCap=" + cap
                + ", deferredOverflow=" + deferredOverflow
                + ", consecutiveOverflowPasses=" + consecutive
                + ", overflowWarnings=" + totalWarns
                + " (REQ-RTP-METTS-004, S-004)."
            );
        } else {
            consecutiveOverflowPasses.set(0L);
        }

        // Retention sweep; only runs once the backend id is known.
        String localBackendId = backendIdSupplier.get();
        if (localBackendId != null && !localBackendId.isBlank()) {
            // Example: now 10000 with 3600 seconds of retention gives cutoff 6400, so rows that
            // start before 6400 are deleted. The sweep runs even when the batch was empty or its
            // insert failed.
            long cutoffEpoch = nowEpochSeconds - cfg.retentionSeconds();
            try {
                int deleted = store.deleteExpired(localBackendId, cutoffEpoch);
                if (deleted > 0) {
                    totalExpiredDeletedRows.addAndGet(deleted);
                }
            } catch (RuntimeException e) {
                storeFailureWarningCount.incrementAndGet();
                emitWarning(
                    "[RTP][MetricsTimeSeries] Retention sweep failed for backend="
                    + localBackendId + ": " + e.getMessage() + " (REQ-RTP-METTS-005, S-004)."
                );
            }
        }

        // Returns 0 when the insert failed, even if rows were requeued.
        return flushed;
    }

    @Override
    public List<MetricBucketRow> rangeScan(
            @Nullable String backendId,
            String metricKey,
            long fromEpochInclusive,
            long toEpochInclusive
    ) {
        // Only the thread check applies; the call is passed straight to the store, whether or not
        // the gate is open.
        checkOffMainThread("rangeScan");
        // Range queries are not gated on network mode.
        return store.rangeScan(backendId, metricKey, fromEpochInclusive, toEpochInclusive);
    }

    @Override
    public int pendingCount() {
        // Walks the whole queue, since ConcurrentLinkedQueue.size is not constant-time.
        return writeQueue.size();
    }

    /** Number of overflow warnings emitted by {@link #flushPass(long)}. */
    public long overflowWarningCount() {
        return overflowWarningCount.get();
    }

    /** Consecutive overflow flush passes since last clean flush. */
    public long consecutiveOverflowPasses() {
        return consecutiveOverflowPasses.get();
    }

    /** Startup mismatch warnings emitted. */
    public long mismatchWarningCount() {
        return mismatchWarningCount.get();
    }

    /** Store failures caught by the publisher. */
    public long storeFailureWarningCount() {
        return storeFailureWarningCount.get();
    }

    /** Total rows handed to the store in successful flushes. */
    public long totalFlushedRows() {
        return totalFlushedRows.get();
    }

    /** Total rows deleted by retention sweeps. */
    public long totalExpiredDeletedRows() {
        return totalExpiredDeletedRows.get();
    }

    /** Returns the underlying store. */
    public MetricBucketStore store() {
        return store;
    }

    private NetworkTimeSeriesConfig resolveConfig() {
        NetworkTimeSeriesConfig cfg = configSupplier.get();
        return cfg != null ? cfg : NetworkTimeSeriesConfig.DEFAULT;
    }

    private void emitWarning(String message) {
        try {
            // Throwable, not only Exception, is caught, so even an Error from the sink does not
            // escape.
            warningSink.accept(message);
        } catch (Throwable ignored) {
            // Warning sink failures must never crash the publisher.
        }
    }

    private void checkOffMainThread(String operation) {
        if (mainThreadDetector.getAsBoolean()) {
            throw new IllegalStateException(
                    "REQ-RTP-S-005: MetricTimeSeriesPublisher." + operation
                            + "() must not be invoked on the main or region thread"
            );
        }
    }

    /**
     * Default network-mode probe: a non-null
     * {@link NetworkModeBootstrap#LIVE} snapshot OR an SQL accessor
     * exposing a network state binding.
     */
    public static boolean defaultNetworkModeActive() {
        // A non-null LIVE snapshot is enough by itself; the database accessor is checked only when
        // it is null.
        if (NetworkModeBootstrap.LIVE != null) {
            return true;
        }
        DatabaseAccessor<?> acc = ActiveDatabase.accessor();
        // Needs both an SQL accessor and a non-null network state binding; any other accessor
        // type, or null, means inactive.
        return acc instanceof AbstractSQLDatabaseAccessor sql
            && sql.getNetworkStateBinding() != null;
    }

    /**
     * Default backend-id resolver: prefers a non-blank
     * {@code NetworkModeBootstrap.LIVE.serverId()}, then
     * {@code RTPAPI.serverId}, and finally {@code "backend-local"}.
     */
    public static String defaultBackendId() {
        NetworkModeBootstrap live = NetworkModeBootstrap.LIVE;
        // A null or blank LIVE server id falls through to RTPAPI.serverId, and then to a fixed
        // local name, so the result is never null.
        if (live != null && live.serverId() != null && !live.serverId().isBlank()) {
            return live.serverId();
        }
        return RTPAPI.serverId != null
            ? RTPAPI.serverId.toString()
            : "backend-local";
    }

    /** Main / region thread detector based on the current thread name. */
    public static boolean defaultIsMainOrRegionThread() {
        String name = Thread.currentThread().getName();
        // A thread with no name counts as a worker thread, so the call is allowed.
        if (name == null) {
            return false;
        }
        // The first two names must match exactly; region threads are matched by prefix, so
        // numbered variants are included.
        return name.equals("Server thread")
            || name.equals("Render thread")
            || name.startsWith("Region Scheduler Thread");
    }
}
