/*
 * Tracks an exponentially weighted running mean of non-negative samples in one of two modes,
 * chosen by the factory method. Fractional mode keeps a double mean, variance and count under the
 * object's monitor, updated in recordSample. Integer mode keeps a long mean in an AtomicLong,
 * updated by a compare-and-set loop in recordNanos, plus an atomic sample counter. Each recording
 * method forwards to the other when called in the wrong mode, so either can be used in either
 * mode. Queries branch on the mode the same way, and reset restores the construction-time seed.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Unified exponentially weighted moving average (EWMA) estimator.
 *
 * <h3>Two decay modes</h3>
 *
 * <p><b>Fractional alpha:</b> {@code mean += alpha * (value - mean)} with optional early-sample
 * bias correction. Use {@link #ofAlpha(double)} or {@link #ofWindow(int)}.
 * Supports variance / standard deviation tracking.
 *
 * <p><b>Integer 7/8 decay:</b> {@code mean = (7*mean + sample) / 8} with no bias correction.
 * Use {@link #ofIntegerDecay(int, int, long)} or {@link #ofTaskPipe(long)}.
 * Hot-path updates are lock-free via {@link AtomicLong} CAS.
 *
 * <p>Integer mode does not track variance (returns 0 for variance queries).
 */
public final class EwmaEstimator {

    /**
     * Decay strategy for {@link EwmaEstimator}.
     */
    public enum DecayMode {
        /** Fractional {@code alpha} smoothing with optional early-sample bias correction. */
        FRACTIONAL,
        /** {@code (7*mean + sample) / 8} integer-style decay. */
        INTEGER_SEVEN_EIGHTHS
    }

    /**
     * Immutable configuration. The weight fields matter only in integer mode; alpha and
     * unbiasEarlySamples matter only in fractional mode.
     */
    private final DecayMode mode;
    private final int windowSize;
    private final double alpha;
    private final int weightHistory;
    private final int weightNew;
    private final int totalWeight;
    private final boolean unbiasEarlySamples;
    private final double initialMean;
    private final long initialValueNanos;

    /**
     * Fractional state, guarded by synchronized(this). A NaN mean means no sample yet, so the
     * first sample is taken as the mean directly.
     */
    private double mean = Double.NaN;
    private double variance = 0.0;
    private long count = 0L;
    /**
     * Integer-mode mean. A value of 0 is treated as empty, so the next sample replaces it
     * outright.
     */
    private final AtomicLong integerMean;
    private final AtomicLong sampleCounter = new AtomicLong(0L);

    private EwmaEstimator(
            DecayMode mode,
            int windowSize,
            double alpha,
            int weightHistory,
            int weightNew,
            long initialValueNanos,
            double initialMean,
            boolean unbiasEarlySamples
    ) {
        this.mode = mode;
        this.windowSize = windowSize;
        this.alpha = alpha;
        this.weightHistory = weightHistory;
        this.weightNew = weightNew;
        this.totalWeight = weightHistory + weightNew;
        this.unbiasEarlySamples = unbiasEarlySamples;
        this.initialMean = initialMean;
        // Negative seeds become 0, which integer mode reads as empty.
        this.initialValueNanos = Math.max(0L, initialValueNanos);
        this.integerMean = new AtomicLong(this.initialValueNanos);

        // A seeded fractional estimator starts from initialMean, so its first sample is blended in
        // with alpha instead of replacing the mean.
        if (mode == DecayMode.FRACTIONAL && !Double.isNaN(initialMean)) {
            this.mean = initialMean;
            this.variance = 0.0;
        }
    }

    // === Construction: fractional alpha ===

    /**
     * Creates a fractional EWMA with window-associated alpha ({@code 2 / (window + 1)}).
     * Early samples use bias correction {@code max(1/n, alpha)}.
     *
     * @param windowSize nominal window (must be >= 1)
     * @return new estimator with no initial mean
     */
    public static EwmaEstimator ofWindow(int windowSize) {
        if (windowSize < 1) {
            throw new IllegalArgumentException("windowSize must be >= 1, got " + windowSize);
        }
        // Example: window 9 gives alpha 0.2. Window 1 gives alpha 1, so each sample replaces the
        // mean.
        double newAlpha = 2.0 / (windowSize + 1.0);
        return new EwmaEstimator(DecayMode.FRACTIONAL, windowSize, newAlpha, 0, 0, 0L, Double.NaN, true);
    }

    /**
     * Like {@link #ofWindow(int)} but seeded with an initial mean and without early-sample
     * bias correction.
     *
     * @param windowSize  nominal window (>= 1)
     * @param initialMean starting mean (non-negative, not NaN)
     * @return seeded estimator
     */
    public static EwmaEstimator ofWindow(int windowSize, double initialMean) {
        if (windowSize < 1) {
            throw new IllegalArgumentException("windowSize must be >= 1, got " + windowSize);
        }
        if (Double.isNaN(initialMean) || initialMean < 0) {
            throw new IllegalArgumentException("initialMean must be non-negative and finite, got " + initialMean);
        }
        double newAlpha = 2.0 / (windowSize + 1.0);
        // Bias correction is off here, so the first sample moves the seed by only alpha. Seed 100
        // with window 9 and a sample of 200 gives 120.
        return new EwmaEstimator(DecayMode.FRACTIONAL, windowSize, newAlpha, 0, 0, 0L, initialMean, false);
    }

    /**
     * Creates a fractional EWMA from an explicit alpha in {@code (0, 1]}.
     * Effective window is derived as {@code round(2/alpha - 1)}, at least 1.
     *
     * @param alpha smoothing factor in (0, 1]
     * @return new estimator
     */
    public static EwmaEstimator ofAlpha(double alpha) {
        if (Double.isNaN(alpha) || alpha <= 0 || alpha > 1) {
            throw new IllegalArgumentException("alpha must be in (0, 1], got " + alpha);
        }
        // Inverse of the window formula: alpha 0.2 gives 9, alpha 1 gives 1, and alpha 0.01 gives
        // 199. The window only caps the effective sample count.
        int effWindow = Math.max(1, (int) Math.round(2.0 / alpha - 1.0));
        return new EwmaEstimator(DecayMode.FRACTIONAL, effWindow, alpha, 0, 0, 0L, Double.NaN, false);
    }

    /**
     * Creates a fractional EWMA from alpha with an initial mean.
     *
     * @param alpha       smoothing factor in (0, 1]
     * @param initialMean starting mean (non-negative, not NaN)
     * @return seeded estimator
     */
    public static EwmaEstimator ofAlpha(double alpha, double initialMean) {
        if (Double.isNaN(alpha) || alpha <= 0 || alpha > 1) {
            throw new IllegalArgumentException("alpha must be in (0, 1], got " + alpha);
        }
        if (Double.isNaN(initialMean) || initialMean < 0) {
            throw new IllegalArgumentException("initialMean must be non-negative and finite, got " + initialMean);
        }
        int effWindow = Math.max(1, (int) Math.round(2.0 / alpha - 1.0));
        return new EwmaEstimator(DecayMode.FRACTIONAL, effWindow, alpha, 0, 0, 0L, initialMean, false);
    }

    // === Construction: integer 7/8 decay ===

    /**
     * Creates an integer-decay estimator: {@code (weightHistory*mean + weightNew*sample) / (wh+wn)}.
     */
    public static EwmaEstimator ofIntegerDecay(int weightHistory, int weightNew, long initialValueNanos) {
        if (weightHistory < 1 || weightNew < 1) {
            throw new IllegalArgumentException("Weights must be >= 1");
        }
        // windowSize holds the total weight, so 7/1 decay reports a window of 8.
        return new EwmaEstimator(
                DecayMode.INTEGER_SEVEN_EIGHTHS,
                weightHistory + weightNew,
                0.0,
                weightHistory,
                weightNew,
                Math.max(0L, initialValueNanos),
                Double.NaN,
                false
        );
    }

    /**
     * Task pipe / queue-depth mirror: 7/8 history weight, 1/8 new sample, no bias correction.
     *
     * @param initialAvgNanos seed value in nanoseconds
     * @return integer-mode estimator with window size 8
     */
    public static EwmaEstimator ofTaskPipe(long initialAvgNanos) {
        return ofIntegerDecay(7, 1, initialAvgNanos);
    }

    // === Sample recording ===

    /**
     * Records a floating-point sample (nanoseconds for timing, depth count for pipes, etc.).
     *
     * <p>Fractional mode: EWMA update of running mean, variance and count.
     * <p>Integer mode: rounded and forwarded to {@link #recordNanos(long)}.
     *
     * @param value sample value; NaN, infinite or negative values are ignored
     */
    public void recordSample(double value) {
        // Rejected values are not counted, so in fractional mode sampleCount reflects only
        // accepted samples.
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
            return;
        }
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            // Math.round saturates at Long.MAX_VALUE for very large doubles.
            recordNanos(Math.round(value));
            return;
        }

        synchronized (this) {
            count++;

            if (Double.isNaN(mean)) {
                mean = value;
                variance = 0.0;
            } else {
                // With correction on, early samples get weight 1/n, so the mean is a plain average
                // until 1/n drops below alpha. With window 9 (alpha 0.2), the first five samples
                // are averaged exactly.
                double effectiveAlpha = unbiasEarlySamples
                        ? Math.max(1.0 / count, alpha)
                        : alpha;
                double delta = value - mean;
                double incr = effectiveAlpha * delta;
                mean += incr;
                // EWMA variance recurrence using delta from the old mean. The clamp keeps rounding
                // from producing a negative variance.
                variance = (1.0 - effectiveAlpha) * (variance + delta * incr);
                if (variance < 0) {
                    variance = 0.0;
                }
            }
        }
    }

    /**
     * Records a nanosecond duration sample, clamping negatives to zero.
     *
     * @param nanos elapsed or observed value in nanoseconds
     */
    public void recordNanos(long nanos) {
        // Negatives are clamped here, while recordSample drops them, so a negative duration counts
        // as a zero sample in both modes.
        if (nanos < 0) {
            nanos = 0L;
        }

        if (mode == DecayMode.FRACTIONAL) {
            recordSample(nanos);
            return;
        }

        // The counter is bumped before the CAS loop, so a concurrent sampleCount may briefly
        // include a sample not yet folded into the mean.
        sampleCounter.incrementAndGet();

        long prior;
        long next;
        do {
            prior = integerMean.get();
            // A prior of 0 means empty (fresh, or seeded or reset to 0), so the sample is taken
            // directly. A real mean of exactly 0 is also replaced outright.
            if (prior == 0) {
                next = nanos;
            } else if (weightHistory == 7 && weightNew == 1) {
                // Divide first when multiplying by 7 would overflow.
                if (prior > Long.MAX_VALUE / 7L) {
                    // When prior*7 would overflow, the code divides first and multiplies
                    // afterward, losing a little precision to stay in range.
                    next = (prior / 8L) * 7L + (nanos / 8L);
                } else {
                    // Example: prior 800 and sample 1600 give 700 + 200 = 900. Each term is
                    // floored separately, so a sample below 8 contributes 0.
                    next = (prior * 7L / 8L) + (nanos / 8L);
                }
            } else {
                // General weights, with each term floored separately. History 3, new 1, prior 100
                // and sample 200 give 75 + 50 = 125.
                next = (prior * weightHistory) / totalWeight + (nanos * weightNew) / totalWeight;
            }
        } while (!integerMean.compareAndSet(prior, next));
    }

    // === Queries ===

    /** Current mean in the estimator's natural unit (nanoseconds for timing, depth for pipes). */
    public double mean() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            // The integer mean is already whole and is widened to double as it is.
            return integerMean.get();
        }
        synchronized (this) {
            return mean;
        }
    }

    /** Current mean rounded to a long (nanoseconds for integer/timing modes). */
    public long meanNanos() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            return integerMean.get();
        }
        synchronized (this) {
            // An unseeded estimator with no samples reads as 0 here, whereas mean() returns NaN.
            return Double.isNaN(mean) ? 0L : Math.round(mean);
        }
    }

    /** EWMA variance (fractional mode); integer mode returns 0. */
    public double variance() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            return 0.0;
        }
        synchronized (this) {
            return variance;
        }
    }

    /** Standard deviation (fractional mode); integer mode returns 0. */
    public double standardDeviation() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            return 0.0;
        }
        synchronized (this) {
            return Math.sqrt(variance);
        }
    }

    /** Number of samples recorded since construction or reset (fractional count or atomic sample counter). */
    public long sampleCount() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            return sampleCounter.get();
        }
        synchronized (this) {
            return count;
        }
    }

    /** Effective sample count capped at {@link #windowSize()} for standard-error scaling. */
    public double effectiveSampleCount() {
        // Example: 3 samples with window 9 give 3, and 50 samples give 9, so the standard error
        // stops shrinking once the window is full.
        return Math.min(sampleCount(), windowSize);
    }

    /**
     * Squared standard error of the mean {@code var / Neff} (fractional mode only).
     * Integer mode returns 0 because variance is not tracked.
     */
    public double standardErrorSquared() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            return 0.0;
        }
        synchronized (this) {
            // Example: variance 36 after 50 samples with window 9 gives 36/9 = 4. With no samples
            // neff is 0 and 0 is returned.
            double neff = Math.min(count, windowSize);
            return neff > 0 ? variance / neff : 0.0;
        }
    }

    /** Nominal window associated with this estimator. */
    public int windowSize() {
        return windowSize;
    }

    /** Active decay mode. */
    public DecayMode decayMode() {
        return mode;
    }

    // === Control ===

    /**
     * Overwrites the current mean without resetting count (fractional: variance cleared).
     *
     * @param newMean replacement mean; ignored if infinite or negative, NaN clears the mean
     */
    public void setMean(double newMean) {
        // NaN passes this check. In fractional mode it clears the mean, so the next sample
        // replaces it; in integer mode it sets 0, the empty marker.
        if (Double.isInfinite(newMean) || (!Double.isNaN(newMean) && newMean < 0)) {
            return;
        }
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            integerMean.set(Double.isNaN(newMean) ? 0L : Math.max(0L, Math.round(newMean)));
            return;
        }
        synchronized (this) {
            // count is kept, so with bias correction on, the next update still weighs by
            // max(1/count, alpha).
            mean = newMean;
            variance = 0.0;
        }
    }

    /** Resets to construction-time initial values and clears sample counts. */
    public void reset() {
        if (mode == DecayMode.INTEGER_SEVEN_EIGHTHS) {
            // Restores the seed, which is 0 (empty) for unseeded estimators.
            integerMean.set(initialValueNanos);
            sampleCounter.set(0L);
            return;
        }
        synchronized (this) {
            // initialMean is NaN for unseeded fractional estimators, so they return to the
            // no-sample state.
            mean = initialMean;
            variance = 0.0;
            count = 0L;
        }
    }
}
