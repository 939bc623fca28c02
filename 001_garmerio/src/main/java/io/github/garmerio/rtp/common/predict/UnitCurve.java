/*
 * Collects stateless shaping functions that take a position clamped to [0,1], plus factories that
 * wrap several of them as UnitCurve lambdas so they can be passed wherever a DoubleUnaryOperator
 * is accepted. Nearly every function routes its input through clamp01 first. When a parameter is
 * NaN, infinite or out of range, each returns a fixed fallback (0.0, 0.5 or the clamped input)
 * instead of throwing. Not every output stays in [0,1]: linear spans arbitrary endpoints, and
 * harmonic scales by any amplitude and adds any offset. andThen is overridden so that composed
 * curves stay typed as UnitCurve.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

/**
 * Normalized mathematical curve operator over the unit interval.
 *
 * <p>A {@code UnitCurve} accepts a position {@code t} normalized to {@code [0..1]} and returns a
 * control opinion, typically normalized to {@code [0..1]}. Consequently, when combining multiple
 * curve components via a linear interpolation breakthrough:
 * <pre>
 *     double resolved = baseline * (1.0 - breakthroughAlpha) + (baseline * opinion) * breakthroughAlpha;</pre>
 * <p>the combined value inherits the physical scale of the subsystem's baseline. Opinions in
 * {@code [0..1]} can only reduce throughput relative to the raw operator-configured baseline.</p>
 */
@FunctionalInterface
public interface UnitCurve extends DoubleUnaryOperator {

    /**
     * Bounds the input {@code t} to {@code [0..1]}; {@code NaN} maps to 0.
     */
    static double clamp01(double t) {
        // The NaN test comes first because NaN fails every comparison; without it NaN would reach
        // Math.min, which returns NaN. Positive infinity maps to 1 and negative infinity to 0.
        if (Double.isNaN(t) || t <= 0) return 0.0;
        return Math.min(1.0, t);
    }

    /**
     * Linear interpolation from {@code start} to {@code end}.
     */
    static double linear(double t, double start, double end) {
        // Non-finite endpoints give 0 rather than NaN or infinity. Example: t 0.25 from 10 to 30
        // gives 10 + 20*0.25 = 15; t at or below 0 returns start exactly, and t at or above 1
        // returns end.
        if (!Double.isFinite(start) || !Double.isFinite(end)) return 0.0;
        double u = clamp01(t);
        if (u <= 0) return start;
        if (u >= 1) return end;
        return start + (end - start) * u;
    }

    /**
     * Power curve: {@code t^exponent}.
     * <ul>
     *   <li>{@code exponent = 1.0} → linear</li>
     *   <li>{@code exponent = 2.0} → slow-start, high-plateau</li>
     *   <li>{@code exponent = 0.5} → fast-start, low-plateau</li>
     * </ul>
     */
    static double power(double t, double exponent) {
        double u = clamp01(t);
        // A non-positive or non-finite exponent returns 0 for every t; through complementaryPower,
        // such an exponent yields a constant 1.
        if (!Double.isFinite(exponent) || exponent <= 0) return 0.0;
        // 0 and 1 are fixed points of any positive power, so they and exponent 1 skip Math.pow.
        // Example: t 0.5 gives 0.25 with exponent 2 and about 0.707 with exponent 0.5.
        if (exponent == 1.0 || u <= 0 || u >= 1) return u;
        return Math.pow(u, exponent);
    }

    /**
     * Complementary power taper: {@code 1.0 - t^exponent}. High initial opinion, steady drop.
     */
    static double complementaryPower(double t, double exponent) {
        // Example: exponent 2 at t 0.5 gives 1 - 0.25 = 0.75.
        return 1.0 - power(t, exponent);
    }

    /**
     * Sigmoid (logistic) controller-gain curve.
     *
     * <p>Models a clean controller transition between two balanced operational states:
     * <pre>
     *     1 / (1 + exp(-k * (t - t_mid)))</pre>
     *
     * @param midpoint  the {@code t} at which the curve passes through 0.5
     * @param steepness the {@code k} growth rate — higher values sharpen the transition frontier
     */
    static double sigmoid(double t, double midpoint, double steepness) {
        double u = clamp01(t);
        // Non-finite parameters return the midpoint value 0.5. Because u is clamped, only the
        // [0,1] stretch of the logistic curve is reachable: with midpoint 0.5 and steepness 10, t
        // 0 gives 1/(1+e^5) ≈ 0.0067, not 0.
        if (!Double.isFinite(midpoint) || !Double.isFinite(steepness)) return 0.5;
        double z = -steepness * (u - midpoint);
        // Avoids overflow in Math.exp for large |z|; the curve's limits there are 0.0 and 1.0.
        if (z > 700) return 0.0;
        if (z < -700) return 1.0;
        return 1.0 / (1.0 + Math.exp(z));
    }

    /**
     * Standard smoothstep ease: {@code t^2 * (3 - 2*t)}. Excellent baseline transition blending.
     */
    static double smoothstep(double t) {
        double u = clamp01(t);
        // Value and slope are both 0 at 0; the value is 1 and the slope 0 at 1. Example: t 0.25
        // gives 0.0625*2.5 = 0.15625.
        return u * u * (3 - 2 * u);
    }

    /**
     * Smootherstep ease (Perlin): {@code t^3 * (t * (t * 6 - 15) + 10)}. C^2-continuous boundary points.
     */
    static double smootherstep(double t) {
        double u = clamp01(t);
        // Example: t 0.5 gives 0.125*(0.5*(3-15)+10) = 0.125*4 = 0.5.
        return u * u * u * (u * (u * 6 - 15) + 10);
    }

    /**
     * Circular arc transition: {@code sqrt(1 - t^2)}.
     */
    static double circularArc(double t) {
        double u = clamp01(t);
        // The endpoints return exact values without calling sqrt. Example: t 0.6 gives sqrt(1 -
        // 0.36) = 0.8.
        if (u <= 0) return 1.0;
        if (u >= 1) return 0.0;
        return Math.sqrt(Math.max(0.0, 1.0 - (u * u)));
    }

    /**
     * Parabolic curve mapping a 1.0 crown pinned at the natural v=0.5 midpoint.
     *
     * <ul>
     *   <li>{@code 0.5} → 1.0</li>
     *   <li>{@code 0.0} → 0.0</li>
     *   <li>{@code 1.0} → 0.0</li>
     * </ul>
     */
    static double parabolicCrown(double t) {
        double u = clamp01(t);
        double centered = 2.0 * u - 1.0; // maps 0.5 → 0.0
        // Example: t 0.25 gives centered -0.5 and 1 - 0.25 = 0.75; t 0.75 gives the same by
        // symmetry.
        return Math.max(0.0, 1.0 - centered * centered);
    }

    /**
     * Parametric valley (inverse-parabola) curve with a configurable vertex position and depth floor.
     *
     * <p>Maps the {@code [0..1]} domain around a configurable {@code vertexOffset} point, descending
     * to a lowest point of {@code floor} at the vertex and rising back to {@code 1.0} at the edge
     * farther from the vertex.</p>
     *
     * @param vertexOffset the horizontal coordinate {@code [0..1]} at which the minimum is located
     * @param floor        the minimum multiplier value bounded between {@code [0..1]} at the valley point
     */
    static double parabolicValley(double t, double vertexOffset, double floor) {
        double u = clamp01(t);
        // Non-finite vertex or floor values fall back to 0.5, and finite ones are clamped into
        // [0,1].
        double v = Double.isFinite(vertexOffset) ? clamp01(vertexOffset) : 0.5;
        double f = Double.isFinite(floor) ? clamp01(floor) : 0.5;

        // Dividing by the distance to the farther edge makes |norm| reach 1 only at that edge, so
        // the curve is exactly 1 there and below 1 at the nearer edge. span is at least 0.5, so
        // the division is always defined. Example: vertex 0.25, floor 0.2, span 0.75: t 1 gives
        // 1.0, and t 0 gives norm -1/3 and 0.2 + 0.8/9 ≈ 0.289.
        double span = Math.max(v, 1.0 - v);
        double norm = (u - v) / span;
        double curve = f + (1.0 - f) * norm * norm;
        return clamp01(curve);
    }

    /**
     * Linear Radial Falloff
     *
     * <p>Used to model the decay of "density" concentrated at an epicenter. Returns a normalized
     * control output bounded between {@code [0..1]}:
     * <pre>
     *     clamp01(1.0 - distance / (radius + 1.0))</pre>
     *
     * @param distance the distance from the center
     * @param radius   the falloff radius
     */
    static double radialFalloff(double distance, double radius) {
        // Negative distances count as 0, and a negative radius or any non-finite input gives 0.
        // The +1 keeps the divisor at least 1, so radius 0 gives 1 at distance 0 and reaches 0 at
        // distance 1. Example: radius 9, distance 5 gives 1 - 5/10 = 0.5.
        if (!Double.isFinite(distance) || !Double.isFinite(radius) || radius < 0) return 0.0;
        double d = Math.max(0.0, distance);
        return clamp01(1.0 - d / (radius + 1.0));
    }

    /**
     * Linear Radial Falloff with Scalar Bounds
     *
     * <p>Used to model the decay of "density" concentrated at an epicenter. Returns a normalized
     * control output bounded between {@code [0..1]}:
     * <pre>
     *     clamp01(density) * clamp01(1.0 - distance / (radius + 1.0))</pre>
     *
     * @param distance the distance from the center
     * @param radius   the falloff radius
     * @param density  the density to apply to the falloff
     */
    static double radialFalloff(double distance, double radius, double density) {
        // A non-positive or non-finite density short-circuits to 0, and a density above 1 is
        // capped at 1, so the product stays within [0,1].
        if (!Double.isFinite(density) || density <= 0) return 0.0;
        return clamp01(density) * radialFalloff(distance, radius);
    }

    /**
     * Identifies peak records.
     *
     * <p>Returns the indices in {@code profile} where a value exceeds every earlier value and
     * {@code initialMax}.</p>
     */
    static int[] runningMaxBreakouts(int[] profile, int initialMax) {
        // Null or empty input returns a new empty array, as does a profile with no value above
        // initialMax.
        if (profile == null || profile.length == 0) return new int[0];

        // Two passes: the first counts breakouts to size the array exactly, and the second records
        // their indices. Both start from initialMax, so the counts agree. Example: profile
        // [3,1,5,5,7] with initialMax 2 gives indices 0, 2, 4; the second 5 is skipped because the
        // comparison is strict.
        int count = 0;
        int runningMax = initialMax;

        for (int v : profile) {
            if (v > runningMax) {
                runningMax = v;
                count++;
            }
        }

        if (count == 0) {
            return new int[0];
        }

        int[] out = new int[count];
        runningMax = initialMax;
        int idx = 0;

        for (int i = 0; i < profile.length; i++) {
            if (profile[i] > runningMax) {
                runningMax = profile[i];
                out[idx++] = i;
            }
        }
        return out;
    }

    /**
     * Gaussian (normal) distribution curve.
     *
     * @param mean  center of the peak
     * @param sigma standard deviation (spread)
     */
    static double gaussian(double t, double mean, double sigma) {
        // The peak is 1 at t == mean, so this is the bell shape, not a probability density.
        // Example: mean 0.5, sigma 0.25, t 0: z is -2 and exp(-2) ≈ 0.135. A non-positive sigma
        // returns 0.
        if (!Double.isFinite(mean) || !Double.isFinite(sigma) || sigma <= 0) return 0.0;
        double u = clamp01(t);
        double z = (u - mean) / sigma;
        return Math.exp(-0.5 * z * z);
    }

    /**
     * Logarithmic progression: {@code ln(1 + t * (base - 1)) / ln(base)}.
     *
     * <p>Rises quickly at first and flattens toward 1.0.</p>
     *
     * @param base      logarithm base; values {@code <= 1} or non-finite fall back to linear
     */
    static double logarithmic(double t, double base) {
        double u = clamp01(t);
        if (!Double.isFinite(base) || base <= 1) return u;  // fallback to linear when base collapses
        if (u <= 0) return 0.0;
        if (u >= 1) return 1.0;
        // log1p keeps precision when u*(base-1) is small. Example: base 10, t 0.5 gives
        // ln(5.5)/ln(10) ≈ 0.740.
        return Math.log1p(u * (base - 1)) / Math.log(base);
    }

    /**
     * Logarithmic taper: {@code 1.0 - logarithmic(t, base)}. High opinion, quick steady decay.
     */
    static double logarithmicTaper(double t, double base) {
        // A base at or below 1 makes logarithmic linear, so this becomes 1 - t.
        return 1.0 - logarithmic(t, base);
    }

    /**
     * Harmonic oscillation (sine-based static multiplier): {@code amplitude * sin(2 * π * t / period + phase)}.
     *
     * @param amplitude peak amplitude
     * @param period    unit interval spanned by one full cycle
     * @param phase     starting phase in radians
     */
    static double harmonic(double t, double amplitude, double period, double phase) {
        // Any invalid parameter makes the result 0 for every t.
        if (!Double.isFinite(amplitude) || !Double.isFinite(period) || period <= 0 || !Double.isFinite(phase)) {
            return 0.0;
        }
        double u = clamp01(t);
        // Since t is clamped, inputs above 1 all give the value at 1. Example: period 1, phase 0:
        // t 0.25 gives the full amplitude, and t of 1 or more gives sin(2π) ≈ 0.
        return amplitude * Math.sin(2.0 * Math.PI * u / period + phase);
    }

    /**
     * Harmonic oscillation shifted by {@code offset}; a non-finite offset counts as 0.
     */
    static double harmonic(double t, double offset, double amplitude, double period, double phase) {
        // The offset is added after the oscillation, so the result can leave [0,1] by any amount.
        double safeOffset = Double.isFinite(offset) ? offset : 0.0;
        return safeOffset + harmonic(t, amplitude, period, phase);
    }

    /**
     * Convenience factory for a linear interpolation transition.
     */
    static UnitCurve ofLinear(double start, double end) {
        // The parameters are captured by the lambda, and they are validated on every call, not
        // when the curve is built.
        return t -> linear(t, start, end);
    }

    /**
     * Convenience factory for a power transition profile.
     */
    static UnitCurve ofPower(double exponent) {
        return t -> power(t, exponent);
    }

    /**
     * Convenience factory for a sigmoid transition profile.
     */
    static UnitCurve ofSigmoid(double midpoint, double steepness) {
        return t -> sigmoid(t, midpoint, steepness);
    }

    /**
     * Convenience factory for a Gaussian profile.
     */
    static UnitCurve ofGaussian(double mean, double sigma) {
        return t -> gaussian(t, mean, sigma);
    }

    /**
     * Convenience factory for a logarithmic growth profile.
     */
    static UnitCurve ofLogarithmic(double base) {
        return t -> logarithmic(t, base);
    }

    /**
     * Convenience factory for a logarithmic taper profile.
     */
    static UnitCurve ofLogarithmicTaper(double base) {
        return t -> logarithmicTaper(t, base);
    }

    /**
     * Convenience factory for a smootherstep profile.
     */
    static UnitCurve ofSmootherstep() {
        // A method reference suffices because these curves take no parameters.
        return UnitCurve::smootherstep;
    }

    /**
     * Convenience factory for a circular arc profile.
     */
    static UnitCurve ofCircularArc() {
        return UnitCurve::circularArc;
    }

    /**
     * Convenience factory for a parametric parabolic valley profile.
     */
    static UnitCurve ofParabolicValley(double vertexOffset, double floor) {
        return t -> parabolicValley(t, vertexOffset, floor);
    }

    /**
     * Compose with another operator:
     * <pre>
     *     myCurve = UnitCurve.ofSmootherstep()
     *         .andThen(u -> u * sensorConfidence);</pre>
     *
     * <p><b>Composition guidelines:</b> Use {@code andThen} to apply runtime multipliers or sensor bounds
     * corrections to your base curve.</p>
     */
    @Override
    default UnitCurve andThen(DoubleUnaryOperator after) {
        Objects.requireNonNull(after, "after");
        // Overriding narrows the return type to UnitCurve. This curve runs first, and after
        // receives its result without clamping, so after may push the value outside [0,1].
        return t -> after.applyAsDouble(applyAsDouble(t));
    }
}
