/*
 * Maintains a radius limit that drops quickly on freshness breaches and grows back slowly after
 * clean running. Callers feed evaluate once per tick with the model target, the breach and stale
 * flags, the worst lag and a monotonic nanosecond time. evaluate updates the raw limit, takes the
 * smaller of it and the target, and passes that through the deadband to get the published value.
 * The raw limit, episode flags, clean-time counter and timestamps are shared mutable fields with
 * no synchronization, so every call, including updateBounds, forceToFloor and reset, needs a
 * single caller or outside locking.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.concurrent.TimeUnit;

/**
 * Additive-Increase / Multiplicative-Decrease (AIMD) safety limiter.
 *
 * <p>On a freshness breach the internal limit is cut by a fixed factor (multiplicative
 * decrease), subject to a cooldown. After sustained clean, non-stale operation the limit
 * grows by a fixed fraction of the {@code [floor, ceiling]} span per recovery window
 * (additive increase).
 *
 * <p>The published value is the smaller of the model target and the internal limit,
 * clamped to {@code [floor, ceiling]} and passed through a deadband that suppresses
 * small increases.
 */
public final class AimdLimiter {
    // 0.5 multiplicative cut: the limit is halved on every cooldown-eligible breach.
    public static final double DEFAULT_CUT_FACTOR = 0.5;
    // 0.1 of the radius span: full floor->ceiling recovery takes ~10 clean windows
    // (~50 s with the default 5 s window).
    public static final double DEFAULT_RECOVERY_FRACTION_PER_WINDOW = 0.1;
    /**
     * Increases to the published value are ignored unless they exceed 10% of the current published
     * value; at 40 a candidate must exceed 44.
     */
    public static final double DEFAULT_DEADBAND_FRACTION = 0.1;
    /**
     * Within one breach episode, cuts are at least this far apart, or further apart when the
     * active lag is larger.
     */
    public static final long DEFAULT_MIN_CUT_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(1L);
    /**
     * Minimum clean, non-stale time before any recovery starts; a larger active lag stretches it.
     */
    public static final long DEFAULT_RECOVERY_WAIT_NANOS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * Unit of the recovery rate: each window of clean time past the wait adds
     * recoveryFractionPerWindow of the span, prorated for partial windows.
     */
    public static final long DEFAULT_RECOVERY_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(5L);

    /**
     * Floor and ceiling are not final because updateBounds may replace them; both the constructor
     * and updateBounds require non-NaN values with floor <= ceiling.
     */
    private double floor;
    private double ceiling;
    private final double cutFactor;
    private final double recoveryFractionPerWindow;
    private final double deadbandFraction;
    private final long minCutCooldownNanos;
    private final long recoveryWaitNanos;
    private final long recoveryWindowNanos;

    /** Raw internal limit before deadband rounding (AIMD state). Always within [floor, ceiling]. */
    private double limit;
    /** Most recently published value: deadband-rounded raw limit. */
    private double published;
    /**
     * True while consecutive evaluate calls report a breach; any non-breached call ends the
     * episode, so the next breach cuts immediately.
     */
    private boolean inBreachEpisode;
    /**
     * Decides whether updateBounds snaps to the new ceiling or clamps the current state; after
     * construction it is cleared only when recovery reaches the ceiling or on reset.
     */
    private boolean hasCut;
    /**
     * Long.MIN_VALUE means no cut has happened yet, and evaluate then treats a cut as allowed.
     */
    private long lastCutNanos = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE makes the first evaluate after construction or reset see dt = 0, so no clean
     * time accrues on that call.
     */
    private long lastEvalNanos = Long.MIN_VALUE;
    /**
     * Clean, non-stale time accumulated since the last breach or forceToFloor; stale calls neither
     * add to it nor reset it.
     */
    private long cleanFreshNanos;
    /**
     * Lag that stretches both the cut cooldown and the recovery wait; it restarts from the current
     * lag on a new breach episode or when the limit returns to the ceiling, and otherwise only
     * grows.
     */
    private long activeLagNanos;
    /** Time the published value entered the floor band, or {@code Long.MIN_VALUE} when not at floor. */
    private long atFloorSinceNanos = Long.MIN_VALUE;
    /** Number of multiplicative-cut events since construction or reset. */
    private long cutCount;

    /**
     * Starts at the ceiling with every default, so nothing is cut until the first breach.
     */
    public AimdLimiter(double floor, double ceiling) {
        this(floor, ceiling, ceiling, DEFAULT_CUT_FACTOR, DEFAULT_RECOVERY_FRACTION_PER_WINDOW, DEFAULT_DEADBAND_FRACTION,
                DEFAULT_MIN_CUT_COOLDOWN_NANOS, DEFAULT_RECOVERY_WAIT_NANOS, DEFAULT_RECOVERY_WINDOW_NANOS);
    }

    /**
     * Negative cooldown and wait become zero, and the recovery window is held at 1 ns minimum so
     * the step never divides by zero; an initial limit below the ceiling counts as already cut, so
     * updateBounds will clamp it instead of snapping it to the new ceiling.
     */
    public AimdLimiter(
            double floor, double ceiling, double initialLimit,
            double cutFactor, double recoveryFractionPerWindow, double deadbandFraction,
            long minCutCooldownNanos, long recoveryWaitNanos, long recoveryWindowNanos
    ) {
        if (Double.isNaN(floor) || Double.isNaN(ceiling) || ceiling < floor) {
            throw new IllegalArgumentException("Invalid bounds: floor=" + floor + ", ceiling=" + ceiling);
        }
        if (Double.isNaN(cutFactor) || cutFactor <= 0.0 || cutFactor >= 1.0) {
            throw new IllegalArgumentException("cutFactor must be in (0, 1), got " + cutFactor);
        }
        if (Double.isNaN(recoveryFractionPerWindow) || recoveryFractionPerWindow <= 0.0) {
            throw new IllegalArgumentException("recoveryFractionPerWindow must be > 0, got " + recoveryFractionPerWindow);
        }
        if (Double.isNaN(deadbandFraction) || deadbandFraction < 0.0) {
            throw new IllegalArgumentException("deadbandFraction must be >= 0, got " + deadbandFraction);
        }
        this.floor = floor;
        this.ceiling = ceiling;
        this.cutFactor = cutFactor;
        this.recoveryFractionPerWindow = recoveryFractionPerWindow;
        this.deadbandFraction = deadbandFraction;
        this.minCutCooldownNanos = Math.max(0L, minCutCooldownNanos);
        this.recoveryWaitNanos = Math.max(0L, recoveryWaitNanos);
        this.recoveryWindowNanos = Math.max(1L, recoveryWindowNanos);
        double clampedInit = clamp(initialLimit, floor, ceiling);
        this.limit = clampedInit;
        this.published = clampedInit;
        this.hasCut = (clampedInit < ceiling);
    }

    /**
     * Evaluate the AIMD limit given the current freshness state.
     *
     * <p>State machine (per call):
     * <ul>
     *   <li>{@code allNeverSampled=true, breached=false}: reset the limit to the ceiling and
     *       publish the clamped model target.</li>
     *   <li>{@code breached=true}: enter breach episode; cut {@code limit} by
     *       {@link #cutFactor} on the first breach of an episode, and afterwards only when
     *       the larger of the min cut cooldown and the active lag has elapsed.</li>
     *   <li>{@code breached=false, anyStale=false}: clean window. Once freshness has been
     *       clean for the larger of {@link #recoveryWaitNanos} or the measured max lag,
     *       recover at {@code recoveryFractionPerWindow * (ceiling - floor)} per
     *       {@link #recoveryWindowNanos}.</li>
     *   <li>{@code breached=false, anyStale=true}: hold the limiter state; the published
     *       value may decrease but not increase.</li>
     *   <li>Clamp the candidate result to {@code [floor, ceiling]}.</li>
     * </ul>
     *
     * @param modelTarget model target, may be {@code NaN}
     * @param breached    whether a freshness breach was observed
     * @param maxLagNanos maximum observed lag
     * @param anyStale    whether any observed lag is stale
     * @param allNeverSampled boot edge: nothing sampled yet
     * @param nowNanos    the monotonic clock at the call site
     * @return the radius limit (post-deadband + clamp)
     */
    public double evaluate(
            double modelTarget,
            boolean breached,
            long maxLagNanos,
            boolean anyStale,
            boolean allNeverSampled,
            long nowNanos
    ) {
        // Negative lag values are treated as zero.
        long lag = Math.max(0L, maxLagNanos);
        // Boot path: nothing has been sampled and there is no breach, so the limit returns to the
        // ceiling and the clamped target is published directly, bypassing the deadband; a NaN
        // target publishes the ceiling. Recording nowNanos here means the next call's dt starts
        // from this point.
        if (allNeverSampled && !breached) {
            limit = ceiling;
            published = clamp(Double.isNaN(modelTarget) ? ceiling : modelTarget, floor, ceiling);
            inBreachEpisode = false;
            lastEvalNanos = nowNanos;
            updateFloorTimestamp(nowNanos);
            return published;
        }
        // dt is zero on the first call after construction or reset, and also when the clock
        // appears to go backwards, so neither case adds clean time.
        long dt = lastEvalNanos == Long.MIN_VALUE ? 0L : Math.max(0L, nowNanos - lastEvalNanos);
        lastEvalNanos = nowNanos;

        if (breached) {
            // A new episode takes the current lag as it is, dropping any larger lag from before;
            // inside an episode the largest lag seen is kept.
            if (!inBreachEpisode) {
                activeLagNanos = lag;
            } else {
                activeLagNanos = Math.max(activeLagNanos, lag);
            }
            // Example: a 1 s minimum cooldown and a 3 s active lag allow at most one cut per 3 s
            // inside an episode; the first breach of an episode always cuts, however recent the
            // last cut was.
            long cooldown = Math.max(minCutCooldownNanos, activeLagNanos);
            boolean canCut = !inBreachEpisode || lastCutNanos == Long.MIN_VALUE
                    || (nowNanos - lastCutNanos) >= cooldown;
            inBreachEpisode = true;
            // Any breach discards accumulated clean time, so recovery restarts its full wait.
            cleanFreshNanos = 0L;
            if (canCut) {
                // Example with floor 10 and ceiling 100: successive cuts at factor 0.5 give 50,
                // 25, 12.5, then 10, because 6.25 is held at the floor.
                limit = Math.max(floor, limit * cutFactor);
                hasCut = true;
                lastCutNanos = nowNanos;
                cutCount++;
            }
        } else {
            // Stale calls also end the episode, even though they do not accrue clean time.
            inBreachEpisode = false;
            if (!anyStale) {
                // Lag seen during clean running can only lengthen the wait, never shorten it,
                // until the limit reaches the ceiling.
                if (lag > activeLagNanos) {
                    activeLagNanos = lag;
                }
                long waitRequired = Math.max(recoveryWaitNanos, activeLagNanos);
                long prevClean = cleanFreshNanos;
                cleanFreshNanos += dt;
                if (cleanFreshNanos > waitRequired && limit < ceiling) {
                    // Only time past the wait counts. Example with the defaults, floor 10 and
                    // ceiling 100: previous clean time 4 s, dt 2 s and a 5 s wait give 6 - max(4,
                    // 5) = 1 s, so step = 90 * 0.1 * 1/5 = 1.8.
                    long effectiveRecoverNanos = cleanFreshNanos - Math.max(prevClean, waitRequired);
                    if (effectiveRecoverNanos > 0L) {
                        double range = ceiling - floor;
                        double step = range * recoveryFractionPerWindow
                                * ((double) effectiveRecoverNanos / recoveryWindowNanos);
                        limit = Math.min(ceiling, limit + step);
                    }
                }
                // Snapping within eps stops the limit creeping toward the ceiling in ever smaller
                // steps; it also clears hasCut and lets activeLagNanos drop back to the current
                // lag.
                if (limit >= ceiling - eps()) {
                    limit = ceiling;
                    hasCut = false;
                    activeLagNanos = lag;
                }
            }
        }

        // A non-finite target is replaced by the ceiling, which leaves the AIMD limit alone to
        // decide.
        double sanitizedTarget = (Double.isNaN(modelTarget) || Double.isInfinite(modelTarget))
                ? ceiling : clamp(modelTarget, floor, ceiling);
        // The result never exceeds the raw limit, and the outer clamp keeps it in [floor,
        // ceiling].
        double effectiveTarget = clamp(Math.min(sanitizedTarget, limit), floor, ceiling);
        // While data is stale and there is no breach, the published value may fall but not rise,
        // even if the target and the limit would allow it.
        if (anyStale && !breached && effectiveTarget > published) {
            effectiveTarget = published;
        }
        // Because the deadband acts on the published value, publishedValue can stay below rawLimit
        // until an increase is large enough or reaches the ceiling.
        published = applyDeadband(published, effectiveTarget);
        updateFloorTimestamp(nowNanos);
        return published;
    }

    /**
     * Tolerance scaled to the span with a 1e-9 minimum; a span of 1000 gives 1e-6.
     */
    private double eps() {
        return Math.max(1e-9, (ceiling - floor) * 1e-9);
    }

    /**
     * Deadband rounding: only raise the published limit when the candidate exceeds the
     * current value by more than {@link #deadbandFraction} of it. Decreases are never
     * suppressed.
     *
     * <p>Convergence to ceiling: a candidate within epsilon of the ceiling always
     * publishes the ceiling, so recovery isn't blocked by the deadband.
     */
    private double applyDeadband(double currentPublished, double candidate) {
        // Equal candidates also return here, leaving the value unchanged.
        if (candidate <= currentPublished) {
            // Decreases always propagate (safety).
            return candidate;
        }
        // Increase. Suppress increases inside the deadband unless we're at the ceiling.
        if (candidate >= ceiling - eps()) {
            return ceiling;
        }
        // The threshold scales with the absolute current value: at 40 with fraction 0.1, a
        // candidate of 43 keeps 40 and 45 publishes 45. At a published value of zero any increase
        // passes.
        double threshold = currentPublished + Math.abs(currentPublished) * deadbandFraction;
        if (candidate > threshold) {
            return candidate;
        }
        return currentPublished;
    }

    /**
     * Records when the published value first reached the floor band and keeps that time while it
     * stays there; leaving the band clears it. With floor equal to ceiling nothing counts as at
     * floor, so durationAtFloorNanos stays zero.
     */
    private void updateFloorTimestamp(long nowNanos) {
        if (published <= floor + eps() && ceiling > floor) {
            if (atFloorSinceNanos == Long.MIN_VALUE) {
                atFloorSinceNanos = nowNanos;
            }
        } else {
            atFloorSinceNanos = Long.MIN_VALUE;
        }
    }

    /**
     * If no cut is in effect, both values jump straight to the new ceiling, bypassing the
     * deadband; otherwise the current limit and published value are clamped into the new range,
     * which raises them if the floor moved up past them.
     */
    public void updateBounds(double newFloor, double newCeiling) {
        if (Double.isNaN(newFloor) || Double.isNaN(newCeiling) || newCeiling < newFloor) {
            throw new IllegalArgumentException(
                    "Invalid bounds: floor=" + newFloor + ", ceiling=" + newCeiling);
        }
        this.floor = newFloor;
        this.ceiling = newCeiling;
        if (!hasCut) {
            limit = newCeiling;
            published = newCeiling;
        } else {
            limit = clamp(limit, newFloor, newCeiling);
            published = clamp(published, newFloor, newCeiling);
        }
    }

    /**
     * Puts the limiter in the state of a fresh cut to the floor at nowNanos without counting it in
     * cutCount. Because it ends any breach episode, the next breach cuts at once; recovery needs
     * clean time beyond the larger of the recovery wait and lagNanos.
     */
    public void forceToFloor(long lagNanos, long nowNanos) {
        limit = floor;
        published = floor;
        hasCut = true;
        inBreachEpisode = false;
        cleanFreshNanos = 0L;
        activeLagNanos = Math.max(0L, lagNanos);
        lastCutNanos = nowNanos;
        lastEvalNanos = nowNanos;
        atFloorSinceNanos = (ceiling > floor) ? nowNanos : Long.MIN_VALUE;
    }

    /**
     * Returns to the ceiling rather than to a constructor initialLimit, and clears cut history,
     * timers and cutCount; floor, ceiling and settings are kept.
     */
    public void reset() {
        limit = ceiling;
        published = ceiling;
        inBreachEpisode = false;
        hasCut = false;
        lastCutNanos = Long.MIN_VALUE;
        lastEvalNanos = Long.MIN_VALUE;
        cleanFreshNanos = 0L;
        activeLagNanos = 0L;
        atFloorSinceNanos = Long.MIN_VALUE;
        cutCount = 0L;
    }

    public double floor() { return floor; }
    public double ceiling() { return ceiling; }
    /** Internal raw limit before deadband rounding. */
    public double rawLimit() { return limit; }
    /** Published deadband-rounded limit. */
    public double publishedValue() { return published; }
    /** True iff the limiter has cut and its raw limit is meaningfully below the given model target. */
    public boolean isLimiterBinding(double modelTarget) {
        // Compares the raw limit rather than the published value, with a fixed 1e-9 margin; a NaN
        // target always gives false.
        return hasCut && limit < modelTarget - 1e-9;
    }
    /** Whether the limit is currently held below the ceiling by a cut that has not fully recovered. */
    public boolean hasCut() { return hasCut; }
    /** Number of multiplicative-cut events since construction or reset. */
    public long cutCount() { return cutCount; }
    /**
     * Time spent at or near the floor. Returns zero when not at floor.
     */
    public long durationAtFloorNanos(long nowNanos) {
        // A clock reading before the recorded start yields zero rather than a negative duration.
        if (atFloorSinceNanos == Long.MIN_VALUE || nowNanos < atFloorSinceNanos) return 0L;
        return nowNanos - atFloorSinceNanos;
    }

    /**
     * A NaN value passes through as NaN, so evaluate replaces non-finite targets before clamping.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
