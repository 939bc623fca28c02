/*
 * Tracks a running success rate from boolean outcomes with an exponentially weighted average that
 * costs constant time and memory per sample. The rate and the sample count are read and written
 * only under the instance lock. The window-only factory starts with no rate and lets the first
 * sample set it, while the factory with an initial rate blends from that starting value right
 * away.
 */
package io.github.garmerio.rtp.common.predict;

/**
 * O(1) exponentially weighted empirical Bernoulli success-rate estimator.
 *
 * <p>Thread-safe (performs synchronization guards for concurrent access).
 *
 * <p>Provides steady-state sample-window formula:
 * <pre>
 *     EWMA : alpha = 2 / (windowSize + 1)
 * </pre>
 *
 * <p>When early-sample unbiasing is enabled, the effective update alpha is
 * {@code max(1.0 / sampleCount, alpha)}, emulating a simple sample mean during warmup.
 */
public final class BernoulliEstimator {

    private final int windowSize;
    private final double alpha;
    private final double initialRate;
    private final boolean unbiasEarlySamples;

    private double rate;
    private long count = 0;

    private BernoulliEstimator(int windowSize, double initialRate, boolean unbiasEarlySamples) {
        if (windowSize < 1) {
            throw new IllegalArgumentException("windowSize must be >= 1, got " + windowSize);
        }
        this.windowSize = windowSize;
        // Example: windowSize 9 gives alpha 0.2; windowSize 1 gives alpha 1.0, so each sample
        // replaces the rate.
        this.alpha = 2.0 / (windowSize + 1.0);
        this.initialRate = initialRate;
        this.rate = initialRate;
        this.unbiasEarlySamples = unbiasEarlySamples;
    }

    /**
     * Factory creating an estimator with initial rate set to NaN.
     *
     * <p>The first sample sets the rate directly; afterwards the update alpha is
     * {@code max(1/n, 2/(windowSize+1))}.
     */
    public static BernoulliEstimator ofWindow(int windowSize) {
        return new BernoulliEstimator(windowSize, Double.NaN, true);
    }

    /**
     * Factory creating an estimator with an explicit initial success rate.
     *
     * <p>Applies stable steady-state EWMA updates from the first sample.
     *
     * @param initialRate starting success rate in {@code [0.0, 1.0]}
     * @throws IllegalArgumentException if rate is NaN or out of {@code [0.0, 1.0]}
     */
    public static BernoulliEstimator ofWindow(int windowSize, double initialRate) {
        if (Double.isNaN(initialRate) || initialRate < 0.0 || initialRate > 1.0) {
            throw new IllegalArgumentException("initialRate must be in [0.0, 1.0], got " + initialRate);
        }
        return new BernoulliEstimator(windowSize, initialRate, false);
    }

    /**
     * Feeds a boolean outcome observation.
     */
    public synchronized void recordOutcome(boolean outcome) {
        count++;
        double target = outcome ? 1.0 : 0.0;

        // Only an estimator with no rate yet takes this branch, so a single sample gives a rate of
        // exactly 0 or 1.
        if (count == 1 && Double.isNaN(rate)) {
            rate = target;
            return;
        }

        // With windowSize 9, the second to fifth samples use 1/2, 1/3, 1/4 and 1/5, which
        // reproduces the plain mean of all samples so far; from the sixth on, alpha 0.2 takes
        // over.
        double a = unbiasEarlySamples
                ? Math.max(1.0 / count, alpha)
                : alpha;
        rate += a * (target - rate);

        // Clamp bounds safety check (mathematically guaranteed, but safe-guarded)
        if (rate < 0.0) {
            rate = 0.0;
        } else if (rate > 1.0) {
            rate = 1.0;
        }
    }

    /**
     * Returns the empirical success rate estimate in {@code [0.0, 1.0]}.
     *
     * <p>Returns 0.0 if no data has been provided.
     */
    public synchronized double rate() {
        // Callers that must tell no data apart from a zero rate should use mean or sampleCount.
        return Double.isNaN(rate) ? 0.0 : rate;
    }

    /**
     * Returns the raw rate estimate, which is NaN if no data has been provided
     * and no initial rate was set.
     */
    public synchronized double mean() {
        return rate;
    }

    /**
     * Returns the count of raw samples recorded.
     */
    public synchronized long sampleCount() {
        return count;
    }

    /**
     * Returns the effective sample count (capped at the window size).
     */
    public synchronized double effectiveSampleCount() {
        // Grows with each sample up to windowSize and then stays there.
        return Math.min(count, windowSize);
    }

    /**
     * Returns the configured window size.
     */
    public int windowSize() {
        return windowSize;
    }

    /**
     * Resets the estimator to its construction state.
     */
    public synchronized void reset() {
        // Restores the starting rate, so a window-only estimator has no rate again and its next
        // sample sets the rate directly.
        this.rate = initialRate;
        this.count = 0;
    }
}
