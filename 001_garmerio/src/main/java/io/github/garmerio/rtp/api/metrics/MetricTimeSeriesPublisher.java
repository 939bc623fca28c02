/*
 * Defines the contract for buffering metric bucket rows, writing them out in batches, and reading
 * them back by metric key over an epoch-second range, together with a process-wide registry for
 * one implementation. The only shared state is the AtomicReference in Holder. register and clear
 * write it; require, instance, publishBucket, queryRange and isRegistered read it, so every thread
 * sees the latest registration. Producers call enqueue or enqueueAll, then flush, and the number
 * returned by flush reports what was written. The static helpers throw IllegalStateException until
 * an implementation has been registered. UNINITIALIZED is an implementation whose every method
 * throws.
 */
package io.github.garmerio.rtp.api.metrics;

import io.github.garmerio.rtp.api.annotations.PublicApi;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Time-series publisher contract for cluster metrics.
 *
 * <p>Producers call {@link #enqueue(MetricBucketRow)} for each row, then
 * call {@link #flush()} to write the buffered rows.
 *
 * <p>{@link #rangeScan(String, String, long, long)} reads stored rows back
 * for a metric key over an epoch-second range.
 *
 * <h2>Lookup</h2>
 * <ul>
 *   <li>{@link #instance()} — process-scoped singleton.</li>
 *   <li>{@link #require()} — fail-loud accessor; throws {@link IllegalStateException}
 *       if no publisher has been registered.</li>
 *   <li>{@link #register(MetricTimeSeriesPublisher)} / {@link #clear()} — Core-owned registration hooks.</li>
 * </ul>
 */
@PublicApi
public interface MetricTimeSeriesPublisher {

    /**
     * Buffer a {@link MetricBucketRow} for the next {@link #flush()}.
     *
     * @param row a fully-populated bucket row
     */
    void enqueue(MetricBucketRow row);

    /**
     * Buffer a batch of rows in a single API call. Equivalent to invoking
     * {@link #enqueue(MetricBucketRow)} once per row.
     *
     * @param rows the rows to buffer
     * @throws IllegalArgumentException if {@code rows} is null
     */
    default void enqueueAll(Collection<MetricBucketRow> rows) {
        // A null collection is rejected before any row is buffered. Null elements inside it are
        // passed to enqueue unchanged.
        if (rows == null) {
            throw new IllegalArgumentException("rows must not be null");
        }
        // Rows are enqueued in iteration order. If enqueue throws part-way through, the rows
        // already enqueued stay buffered and the remaining ones are skipped.
        for (MetricBucketRow row : rows) {
            enqueue(row);
        }
    }

    /**
     * Flush all currently buffered rows.
     *
     * @return the number of rows written
     */
    int flush();

    /**
     * Range scan for a single metric key across an inclusive
     * {@code [fromEpoch, toEpoch]} window, optionally scoped to a single
     * backend.
     *
     * @param backendId        backend identifier to filter on, or {@code null} for all backends
     * @param metricKey        metric key (e.g. {@code rtp.tps})
     * @param fromEpochInclusive inclusive epoch-second lower bound
     * @param toEpochInclusive inclusive epoch-second upper bound
     * @return the matching rows
     */
    List<MetricBucketRow> rangeScan(
        @Nullable String backendId,
        String metricKey,
        long fromEpochInclusive,
        long toEpochInclusive
    );

    /**
     * Range scan across all backends. Equivalent to
     * {@code rangeScan(null, metricKey, fromEpochInclusive, toEpochInclusive)}.
     *
     * @param metricKey         metric key, e.g. {@code rtp.tps}
     * @param fromEpochInclusive inclusive epoch-second lower bound
     * @param toEpochInclusive   inclusive epoch-second upper bound
     * @return the matching rows
     */
    default List<MetricBucketRow> rangeScan(
            String metricKey,
            long fromEpochInclusive,
            long toEpochInclusive) {
        // This overload only supplies a null backend filter, so implementations need to override
        // only the four-argument form.
        return rangeScan(null, metricKey, fromEpochInclusive, toEpochInclusive);
    }

    /**
     * Whether this publisher currently has a backing store.
     *
     * @return {@code true} when this publisher can write rows; {@code false} otherwise
     */
    boolean isActive();

    /**
     * Current number of rows buffered but not yet flushed.
     *
     * @return the current buffered-row count
     */
    int pendingCount();

    // -------------------------------------------------------------------------
    // Static accessors / registration helpers
    // -------------------------------------------------------------------------

    /**
     * Fail-loud accessor.
     *
     * @return the registered publisher (never null)
     * @throws IllegalStateException if no publisher has been registered
     */
    static MetricTimeSeriesPublisher require() {
        // The reference is read once into a local, so a concurrent clear between the check and the
        // return cannot yield null.
        final MetricTimeSeriesPublisher instance = Holder.INSTANCE.get();
        // The message is the shared constant, so callers see the same text as the UNINITIALIZED
        // implementation, without the method suffix.
        if (instance == null) {
            throw new IllegalStateException(NOT_LOADED_MESSAGE);
        }
        return instance;
    }

    /**
     * Alias for {@link #require()}.
     *
     * @return the registered publisher (never null)
     * @throws IllegalStateException if no publisher has been registered
     */
    static MetricTimeSeriesPublisher instance() {
        // Identical to require: it never returns null and throws when nothing is registered.
        return require();
    }

    /**
     * Convenience: enqueue a row onto the registered publisher.
     *
     * @param row the bucket row to publish
     * @throws IllegalStateException if no publisher has been registered
     */
    static void publishBucket(MetricBucketRow row) {
        // The row is only buffered. It is written when someone later calls flush on the registered
        // publisher.
        require().enqueue(row);
    }

    /**
     * Convenience: routes a range-scan read to the registered publisher.
     *
     * @param backendId          backend filter, or null for all backends
     * @param metricKey          metric key, e.g. {@code rtp.tps}
     * @param fromEpochInclusive inclusive epoch-second lower bound
     * @param toEpochInclusive   inclusive epoch-second upper bound
     * @return the matching rows
     * @throws IllegalStateException if no publisher has been registered
     */
    static List<MetricBucketRow> queryRange(
            @Nullable String backendId,
            String metricKey,
            long fromEpochInclusive,
            long toEpochInclusive) {
        // Resolves the publisher at call time, so a later register call redirects subsequent
        // queries to the new instance.
        return require().rangeScan(backendId, metricKey, fromEpochInclusive, toEpochInclusive);
    }

    /**
     * Set the process-scoped publisher instance. Pass {@code null} to clear.
     *
     * @param publisher the publisher to install, or {@code null} to clear
     */
    static void register(@Nullable MetricTimeSeriesPublisher publisher) {
        // Replaces any previous publisher without flushing it. Rows still buffered in the old
        // instance stay there.
        Holder.INSTANCE.set(publisher);
    }

    /**
     * Clear the registered process-scoped publisher — equivalent to
     * {@code register(null)}.
     */
    static void clear() {
        // After this, require and the static helpers throw until register is called again.
        Holder.INSTANCE.set(null);
    }

    /**
     * Whether a publisher is currently registered.
     *
     * @return {@code true} if a publisher is currently registered, {@code false} otherwise
     */
    static boolean isRegistered() {
        // Lets callers test for a publisher without catching the exception require would throw.
        // The answer can change immediately if another thread registers or clears.
        return Holder.INSTANCE.get() != null;
    }

    /**
     * Error message thrown by {@link #require()} when no implementation is
     * loaded.
     */
    String NOT_LOADED_MESSAGE =
        "[RTP API] Cannot access MetricTimeSeriesPublisher: Core implementation is not loaded.";

    /**
     * Static holder for the process-scoped publisher instance.
     */
    final class Holder {
        /**
         * A private constructor keeps this nested class from being instantiated. It exists only to
         * hold the static reference, since interface fields cannot be mutable.
         */
        private Holder() {
        }

        /**
         * An AtomicReference gives a visible, thread-safe swap of the single instance. It starts
         * null, so nothing counts as registered until register is called.
         */
        static final AtomicReference<MetricTimeSeriesPublisher> INSTANCE =
            new AtomicReference<>(null);
    }

    /**
     * Stub implementation used when no core is loaded. Every method throws
     * {@link IllegalStateException} with {@link #NOT_LOADED_MESSAGE} and the
     * method name.
     */
    MetricTimeSeriesPublisher UNINITIALIZED = new MetricTimeSeriesPublisher() {
        // Appending the method name lets the exception show which call was made against the
        // unloaded publisher.
        private IllegalStateException notLoaded(final String method) {
            return new IllegalStateException(NOT_LOADED_MESSAGE + " (" + method + ")");
        }

        @Override
        public void enqueue(final MetricBucketRow row) {
            throw notLoaded("enqueue");
        }

        @Override
        public int flush() {
            throw notLoaded("flush");
        }

        @Override
        public List<MetricBucketRow> rangeScan(
                final @Nullable String backendId,
                final String metricKey,
                final long fromEpochInclusive,
                final long toEpochInclusive) {
            throw notLoaded("rangeScan");
        }

        @Override
        public boolean isActive() {
            // isActive throws here instead of returning false, so probing activity on this
            // instance is itself an error.
            throw notLoaded("isActive");
        }

        @Override
        public int pendingCount() {
            throw notLoaded("pendingCount");
        }
    };
}
