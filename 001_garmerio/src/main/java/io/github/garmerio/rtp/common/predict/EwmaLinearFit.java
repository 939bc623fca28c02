/*
 * Fits y against x online by folding each pair into exponentially weighted means, variances and a
 * covariance. The slope is computed on demand as covXY / varX once there are enough samples and
 * enough x spread. All EWMA state is guarded by the object's monitor, so record and the queries
 * may run on different threads. The nested WindowedOlsSlope works differently: it keeps raw
 * samples from a recent time window and recomputes an ordinary least-squares slope on every
 * recordSample. It publishes the result through an AtomicLong so estimate() can read it without
 * locking, and it shares no state with the outer fit.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Online exponentially weighted linear regression {@code y ≈ intercept + slope · x}.
 *
 * <p>Maintains EWMA estimates of {@code meanX, meanY, varX, varY, covXY} and derives
 * slope and prediction at query time.
 */
public final class EwmaLinearFit {

    /**
     * alpha is 2/(window+1). minSamples and minXVariance gate isIdentified, and nonNegativeSlope
     * clamps slope() at 0.
     */
    private final int windowSize;
    private final double alpha;
    private final int minSamples;
    private final double minXVariance;
    private final boolean nonNegativeSlope;

    /**
     * NaN means mark the state before the first pair. count is never capped; windowSize caps the
     * effective count used in standard errors.
     */
    private long count;
    private double meanX = Double.NaN;
    private double meanY = Double.NaN;
    private double varX;
    private double varY;
    private double covXY;

    public EwmaLinearFit(int windowSize, int minSamples, double minXVariance, boolean nonNegativeSlope) {
        if (windowSize < 1) {
            throw new IllegalArgumentException("windowSize must be >= 1, got " + windowSize);
        }
        if (minSamples < 1) {
            throw new IllegalArgumentException("minSamples must be >= 1, got " + minSamples);
        }
        if (Double.isNaN(minXVariance) || minXVariance < 0) {
            throw new IllegalArgumentException("minXVariance must be non-negative, got " + minXVariance);
        }
        this.windowSize = windowSize;
        this.alpha = 2.0 / (windowSize + 1.0);
        this.minSamples = minSamples;
        this.minXVariance = minXVariance;
        this.nonNegativeSlope = nonNegativeSlope;
    }

    /** Creates a fit whose slope is clamped to be non-negative. */
    public static EwmaLinearFit ofCoalescedCost(int windowSize, int minSamples, double minXVariance) {
        return new EwmaLinearFit(windowSize, minSamples, minXVariance, true);
    }

    /**
     * Non-finite pairs are ignored and not counted. The first pair seeds the means with zero
     * spread. Later pairs use weight max(1/count, alpha), so with window 9 the first five pairs
     * are averaged equally before alpha 0.2 takes over.
     */
    public synchronized void record(double x, double y) {
        if (Double.isNaN(x) || Double.isInfinite(x) || Double.isNaN(y) || Double.isInfinite(y)) {
            return;
        }
        count++;
        if (count == 1L) {
            meanX = x;
            meanY = y;
            varX = 0.0;
            varY = 0.0;
            covXY = 0.0;
            return;
        }
        double a = Math.max(1.0 / count, alpha);
        double dx = x - meanX;
        double dy = y - meanY;
        meanX += a * dx;
        meanY += a * dy;
        // Each second moment uses deltas from the old means. covXY is not clamped because it can
        // be negative.
        varX = Math.max(0.0, (1.0 - a) * (varX + a * dx * dx));
        varY = Math.max(0.0, (1.0 - a) * (varY + a * dy * dy));
        covXY = (1.0 - a) * (covXY + a * dx * dy);
    }

    public synchronized boolean isIdentified() {
        // The strict comparison means a minXVariance of 0 still requires some x spread, so
        // identical x values never identify the fit.
        return count >= minSamples && varX > minXVariance;
    }

    public synchronized double slope() {
        if (!isIdentified()) {
            return 0.0;
        }
        // Example: covXY 6 and varX 2 give slope 3. A negative raw slope becomes 0 when
        // nonNegativeSlope is set.
        double raw = covXY / varX;
        return nonNegativeSlope ? Math.max(0.0, raw) : raw;
    }

    public synchronized double predict(double x) {
        if (count == 0L) {
            return Double.NaN;
        }
        // Before identification slope() is 0, so the prediction is just meanY. Negative results
        // are clamped: meanY 10, slope 3, meanX 5 and x 1 give 0 rather than -2.
        return Math.max(0.0, meanY + slope() * (x - meanX));
    }

    /**
     * Squared standard error of the prediction at {@code x}.
     * Includes pure residual variance plus parameter-uncertainty inflation.
     */
    public synchronized double standardErrorSquaredAt(double x) {
        if (count == 0L) {
            return 0.0;
        }
        double neff = Math.min(count, windowSize);
        if (!isIdentified()) {
            // An unidentified fit reports the plain standard error of meanY.
            return varY / neff;
        }
        double b = slope();
        // Residual variance of y after removing the fitted line; with the unclamped slope it
        // equals varY - covXY²/varX. It is clamped at 0 against rounding.
        double resid = Math.max(0.0, varY - 2.0 * b * covXY + b * b * varX);
        double dx = x - meanX;
        // The error grows with distance from meanX. At x = meanX the factor is 1, and one x
        // standard deviation away (dx² = varX) it doubles.
        return (resid / neff) * (1.0 + dx * dx / varX);
    }

    public synchronized long sampleCount() {
        return count;
    }

    public synchronized double meanX() {
        return meanX;
    }

    public synchronized double meanY() {
        return meanY;
    }

    public synchronized double varianceX() {
        return varX;
    }

    public synchronized double varianceY() {
        return varY;
    }

    public synchronized double covarianceXY() {
        return covXY;
    }

    /**
     * Lock-free windowed ordinary-least-squares slope {@code y ≈ α + β·x} over a sliding
     * time window.
     *
     * <p>Usage pattern: caller forwards each (x, y, monoNanos) sample via
     * {@link #recordSample(double, double, long)} and reads {@link #estimate()} for
     * prediction. A single writer is assumed — multiple threads may read concurrently.
     * Internal state is a bounded deque of {@link Sample} entries plus atomic fields
     * for cross-thread visibility.
     *
     * <p>Failure modes (insufficient samples, too-narrow x range, or near-zero x spread)
     * return {@code priorSlope}; samples during an exclusion period leave the estimate unchanged.
     */
    public static final class WindowedOlsSlope {
        /** Bounded sample buffer cap — prevents pathological memory use under bursts. */
        public static final int MAX_WINDOW_SAMPLES = 256;

        /**
         * One timestamped observation, immutable, so the deque can be copied while it is being
         * modified.
         */
        private record Sample(long timestampNanos, double x, double y) {}

        private final long windowNanos;
        private final long exclusionNanos;
        private final int minSamples;
        private final int maxSamples;
        private final double minRelativeXRange;
        private final double priorSlope;
        private final double minSlope;
        private final double maxSlope;

        private final ConcurrentLinkedDeque<Sample> window = new ConcurrentLinkedDeque<>();
        /**
         * Long.MIN_VALUE marks that no exclusion event has been recorded.
         */
        private final AtomicLong lastExclusionNanos = new AtomicLong(Long.MIN_VALUE);
        /**
         * The current slope is stored as raw double bits, so readers get a consistent value from a
         * single atomic long.
         */
        private final AtomicLong estimateBits;

        public WindowedOlsSlope(long windowNanos,
                                long exclusionNanos,
                                int minSamples,
                                double minRelativeXRange,
                                double priorSlope,
                                double minSlope,
                                double maxSlope) {
            if (windowNanos < 1L) throw new IllegalArgumentException("windowNanos must be >= 1, got " + windowNanos);
            if (exclusionNanos < 0L) throw new IllegalArgumentException("exclusionNanos must be >= 0, got " + exclusionNanos);
            if (minSamples < 2) throw new IllegalArgumentException("minSamples must be >= 2, got " + minSamples);
            if (Double.isNaN(minRelativeXRange) || minRelativeXRange < 0) {
                throw new IllegalArgumentException("minRelativeXRange must be >= 0, got " + minRelativeXRange);
            }
            if (Double.isNaN(priorSlope) || Double.isNaN(minSlope) || Double.isNaN(maxSlope) || maxSlope < minSlope) {
                throw new IllegalArgumentException("Invalid slope bounds: prior=" + priorSlope
                        + ", min=" + minSlope + ", max=" + maxSlope);
            }
            this.windowNanos = windowNanos;
            this.exclusionNanos = exclusionNanos;
            this.minSamples = minSamples;
            // The cap is at least minSamples, so a size-capped window can still reach the sample
            // minimum.
            this.maxSamples = Math.max(minSamples, MAX_WINDOW_SAMPLES);
            this.minRelativeXRange = minRelativeXRange;
            // The prior is clamped into [minSlope, maxSlope], so every published estimate lies
            // within the bounds.
            this.priorSlope = Math.max(minSlope, Math.min(maxSlope, priorSlope));
            this.minSlope = minSlope;
            this.maxSlope = maxSlope;
            this.estimateBits = new AtomicLong(Double.doubleToRawLongBits(this.priorSlope));
        }

        /** Note that an exclusion event happened — discards samples until exclusionNanos elapse. */
        public void recordExclusionEvent(long nowNanos) {
            lastExclusionNanos.set(nowNanos);
        }

        /**
         * Record a new sample and re-estimate slope if the window after filtering has
         * enough data with sufficient x variance. Single-writer is expected.
         *
         * @return the updated estimate (priorSlope on any rejection path, the current
         *         estimate for invalid or excluded samples)
         */
        public double recordSample(double x, double y, long nowNanos) {
            // Negative or non-finite samples are skipped, and the current estimate is returned
            // without touching the window.
            if (Double.isNaN(x) || Double.isInfinite(x) || x < 0 || Double.isNaN(y) || Double.isInfinite(y) || y < 0) {
                return estimate();
            }
            // Discard samples taken within an exclusion window after an exclusion event.
            long lastExcl = lastExclusionNanos.get();
            // A sample within exclusionNanos after the last exclusion event is dropped. A nowNanos
            // earlier than the event is not treated as excluded.
            if (lastExcl != Long.MIN_VALUE && nowNanos >= lastExcl && (nowNanos - lastExcl) <= exclusionNanos) {
                return estimate();
            }
            window.addLast(new Sample(nowNanos, x, y));
            // Drop samples older than windowNanos from the head.
            while (true) {
                Sample head = window.peekFirst();
                if (head == null) break;
                // Pruning is measured from this sample's timestamp. The head holds the oldest
                // entry only if callers pass non-decreasing times.
                if ((nowNanos - head.timestampNanos()) <= windowNanos) break;
                window.pollFirst();
            }
            // Hard cap on buffer size in pathological bursts.
            while (window.size() > maxSamples) {
                if (window.pollFirst() == null) break;
            }
            // Copying to a list gives a stable snapshot for the two passes below.
            List<Sample> samples = new ArrayList<>(window);
            // Too few samples publish priorSlope, overwriting any earlier fitted estimate.
            if (samples.size() < minSamples) {
                estimateBits.set(Double.doubleToRawLongBits(priorSlope));
                return priorSlope;
            }
            double sumX = 0.0;
            double sumY = 0.0;
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            for (Sample s : samples) {
                sumX += s.x();
                sumY += s.y();
                minX = Math.min(minX, s.x());
                maxX = Math.max(maxX, s.x());
            }
            int n = samples.size();
            double meanX = sumX / n;
            double meanY = sumY / n;
            // The x range must reach minRelativeXRange times the mean x. With ratio 0.5 and x
            // values 8..12 (mean 10), the range 4 is below 5, so the prior is used.
            if (meanX <= 0 || (maxX - minX) < (minRelativeXRange * meanX)) {
                estimateBits.set(Double.doubleToRawLongBits(priorSlope));
                return priorSlope;
            }
            double sxx = 0.0;
            double sxy = 0.0;
            for (Sample s : samples) {
                double dx = s.x() - meanX;
                double dy = s.y() - meanY;
                sxx += dx * dx;
                sxy += dx * dy;
            }
            // A near-zero total x variation would make sxy/sxx unstable, so the prior is used
            // instead.
            if (sxx <= 1e-9) {
                estimateBits.set(Double.doubleToRawLongBits(priorSlope));
                return priorSlope;
            }
            // Example: points (1,2), (2,4), (3,7) have means 2 and 13/3, sxx 2 and sxy 5, giving
            // slope 2.5 before clamping.
            double slope = sxy / sxx;
            double clamped = Math.max(minSlope, Math.min(maxSlope, slope));
            estimateBits.set(Double.doubleToRawLongBits(clamped));
            return clamped;
        }

        /** Current slope estimate. Lock-free hot-path read. */
        public double estimate() {
            return Double.longBitsToDouble(estimateBits.get());
        }

        public double priorSlope() {
            return priorSlope;
        }

        public int windowSampleCount() {
            // size() on ConcurrentLinkedDeque traverses the deque, so this read is not
            // constant-time.
            return window.size();
        }

        /** Clears the window and reverts to priorSlope. */
        public void reset() {
            // Also clears the exclusion marker, so samples are accepted immediately afterward.
            window.clear();
            lastExclusionNanos.set(Long.MIN_VALUE);
            estimateBits.set(Double.doubleToRawLongBits(priorSlope));
        }
    }
}
