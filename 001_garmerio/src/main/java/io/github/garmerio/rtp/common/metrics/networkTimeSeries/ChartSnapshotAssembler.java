/*
 * Turns a publisher's range scan for one metric into a chart snapshot that holds the scanned rows
 * plus parallel primitive arrays of start time, mean, min, max and p95. assemble first refuses to
 * run when the injected detector reports a main or region thread. Only then does it call the
 * publisher. Each returned row becomes one index in every array. The detector defaults to the same
 * thread-name check the network publisher uses, so both reject the same threads.
 */
package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.api.metrics.MetricTimeSeriesPublisher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Builds chart-ready snapshot data (typed series arrays) for a time-series request.
 *
 * <p>{@link #assemble(String, String, long, long)} must never run on the
 * server main or region thread. Callers are responsible for off-thread
 * dispatch. This assembler validates thread context using the same
 * {@link BooleanSupplier} detection used by
 * {@link NetworkMetricTimeSeriesPublisher}.
 *
 * <p>No Bukkit/Paper API references.
 */
public final class ChartSnapshotAssembler {

    /**
     * Source of rows; assemble calls only its rangeScan.
     */
    private final MetricTimeSeriesPublisher publisher;
    /**
     * Read once per assemble call, before any scan; a true result aborts the call.
     */
    private final BooleanSupplier mainThreadDetector;

    /**
     * Packaged series snapshot used by dashboard/chart consumers.
     *
     * <p>{@code buckets} is the list returned by the publisher's range scan.
     * Typed arrays align index-for-index with that list.</p>
     */
    public record ChartSeriesSnapshot(
            @Nullable String backendId,
            String metricKey,
            long fromEpochInclusive,
            long toEpochInclusive,
            List<MetricBucketRow> buckets,
            long[] timestamps,
            double[] means,
            double[] mins,
            double[] maxes,
            double[] p95s
    ) {
        // Arrays are compared, hashed and printed by content.
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof ChartSeriesSnapshot that) {
                // Bucket lists are compared with List.equals, element by element, and the arrays
                // are compared by content, so two snapshots built from equal scans are equal even
                // when every array is a separate instance.
                return fromEpochInclusive == that.fromEpochInclusive
                        && toEpochInclusive == that.toEpochInclusive
                        && Objects.equals(backendId, that.backendId)
                        && Objects.equals(metricKey, that.metricKey)
                        && Objects.equals(buckets, that.buckets)
                        && Arrays.equals(timestamps, that.timestamps)
                        && Arrays.equals(means, that.means)
                        && Arrays.equals(mins, that.mins)
                        && Arrays.equals(maxes, that.maxes)
                        && Arrays.equals(p95s, that.p95s);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Starts from the hash of the scalar fields and the bucket list, then folds in each
            // array's content hash with the usual 31 multiplier, so equal snapshots as defined by
            // equals always hash alike.
            int result = Objects.hash(backendId, metricKey, fromEpochInclusive, toEpochInclusive, buckets);
            result = 31 * result + Arrays.hashCode(timestamps);
            result = 31 * result + Arrays.hashCode(means);
            result = 31 * result + Arrays.hashCode(mins);
            result = 31 * result + Arrays.hashCode(maxes);
            result = 31 * result + Arrays.hashCode(p95s);
            return result;
        }

        @Override
        public String toString() {
            return "ChartSeriesSnapshot[backendId=" + backendId
                    + ", metricKey=" + metricKey
                    + ", fromEpochInclusive=" + fromEpochInclusive
                    + ", toEpochInclusive=" + toEpochInclusive
                    + ", buckets=" + buckets
                    + ", timestamps=" + Arrays.toString(timestamps)
                    + ", means=" + Arrays.toString(means)
                    + ", mins=" + Arrays.toString(mins)
                    + ", maxes=" + Arrays.toString(maxes)
                    + ", p95s=" + Arrays.toString(p95s)
                    + "]";
        }
    }

    public ChartSnapshotAssembler(MetricTimeSeriesPublisher publisher) {
        // Uses the publisher's static thread-name check as the detector.
        this(publisher, NetworkMetricTimeSeriesPublisher::defaultIsMainOrRegionThread);
    }

    public ChartSnapshotAssembler(MetricTimeSeriesPublisher publisher, BooleanSupplier mainThreadDetector) {
        // Both dependencies are required; a null fails here rather than on the first assemble
        // call.
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        this.mainThreadDetector = Objects.requireNonNull(mainThreadDetector, "mainThreadDetector");
    }

    /**
     * Assembles chart-ready typed series data from publisher range-scan output.
     *
     * <p>If the publisher returns no rows, the returned snapshot represents an
     * empty-state result (zero-length arrays), not an error.
     *
     * @param backendId optional backend filter (null = all backends)
     * @param metricKey metric key to plot
     * @param fromEpochInclusive lower bound epoch second (inclusive)
     * @param toEpochInclusive upper bound epoch second (inclusive)
     * @return chart snapshot
     * @throws IllegalStateException if called on a main/region thread
     */
    public ChartSeriesSnapshot assemble(
            @Nullable String backendId,
            String metricKey,
            long fromEpochInclusive,
            long toEpochInclusive
    ) {
        // The check runs before rangeScan, so a call from a rejected thread never reaches the
        // store.
        if (mainThreadDetector.getAsBoolean()) {
            throw new IllegalStateException("REQ-RTP-S-005: ChartSnapshotAssembler.assemble() must not run on the main or region thread");
        }

        // Arguments go to the publisher unchanged; filtering, bounds checks and ordering are left
        // to it.
        List<MetricBucketRow> rows = publisher.rangeScan(backendId, metricKey, fromEpochInclusive, toEpochInclusive);
        // A null result is treated like no rows, so n is 0 and every array is zero-length rather
        // than an error.
        final List<MetricBucketRow> bucketRef = rows != null ? rows : Collections.emptyList();
        int n = bucketRef.size();

        long[] timestamps = new long[n];
        double[] means = new double[n];
        double[] mins = new double[n];
        double[] maxes = new double[n];
        double[] p95s = new double[n];

        // Index i of every array describes bucketRef.get(i). Rows are not merged by timestamp: if
        // the scan returns one row per backend for the window starting at 100 and one for the
        // window starting at 160, timestamps holds 100, 100 and 160.
        for (int i = 0; i < n; i++) {
            MetricBucketRow r = bucketRef.get(i);
            timestamps[i] = r.windowStartEpoch();
            means[i] = r.mean();
            mins[i] = r.min();
            maxes[i] = r.max();
            // Represent null p95 as NaN so double[] can stay primitive.
            p95s[i] = r.p95() != null ? r.p95().doubleValue() : Double.NaN;
        }

        // The snapshot keeps the publisher's list itself as buckets, next to the newly allocated
        // arrays.
        return new ChartSeriesSnapshot(
                backendId,
                metricKey,
                fromEpochInclusive,
                toEpochInclusive,
                bucketRef,
                timestamps,
                means,
                mins,
                maxes,
                p95s
        );
    }
}
