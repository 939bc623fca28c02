/*
 * Turns progress values, angles and offsets into block-space geometry: spiral positions,
 * harmonically wobbled radii, area-even annulus radii, spheroid slices, scaled distances,
 * spherical and fan offsets, quarter-turn rotations and integer lattice paths. Every method is
 * static and stateless, so there is no shared state and no required call order. The spiral offset
 * builds on the spiral angle, and the straight-line tracer feeds the curve tracer. Most numeric
 * methods map non-finite or non-positive input to a neutral result (zero, the base radius, or
 * infinity) rather than throwing.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.DoubleUnaryOperator;

/**
 * Supplement to {@link UnitCurve} for curves that need polar, harmonic, or
 * multi-dimensional parameterizations.
 *
 * <p>Two coordinate frames live in this class:
 * <ul>
 *   <li><b>Polar (2D)</b>: {@link #spiralAngle}, {@link #spiralOffset},
 *       {@link #harmonicRadius}.</li>
 *   <li><b>Cartesian (3D)</b>: {@link #fanAngleOffset}, {@link #sphericalOffset},
 *       {@link #spheroidSliceRadius}, {@link #ellipsoidDistance},
 *       {@link #quadrantRotateXZ}, {@link #annularRingRadius},
 *       {@link #trace6ConnectedCurve}.</li>
 * </ul>
 */
public final class PolarCurve {
    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private PolarCurve() {}

    /**
     * One full revolution in radians, so one turn spans exactly one circle.
     */
    private static final double TWO_PI = Math.PI * 2.0;

    /**
     * Angle at progress {@code t} along a spiral with the given turn count.
     * The angle rotates linearly with {@code t}; the radius is governed by an
     * external curve evaluation in {@link #spiralOffset}.
     *
     * @param t progress in {@code [0, 1]}; clamped
     * @param turns number of full rotations across {@code [0, 1]}; non-finite values count as 0
     * @param initialAngleRad angular offset in radians applied before rotation; non-finite values count as 0
     * @return the polar angle in radians
     */
    public static double spiralAngle(final double t, final double turns, final double initialAngleRad) {
        final double u = UnitCurve.clamp01(t);
        final double safeTurns = Double.isFinite(turns) ? turns : 0.0;
        final double safeInit = Double.isFinite(initialAngleRad) ? initialAngleRad : 0.0;
        // The angle is not wrapped into one revolution and keeps growing with turns. For example,
        // turns 2, offset 0 and t 0.25 give 2π·2·0.25 = π.
        return safeInit + TWO_PI * safeTurns * u;
    }

    /**
     * Cartesian offset {@code {dx, dz}} on the spiral at progress {@code t}.
     * The radial magnitude is modulated by a caller-supplied envelope
     * (identity on {@code [0, 1]} when {@code null}).
     *
     * @param t progress in {@code [0, 1]}
     * @param maxReach maximum radius in blocks
     * @param turns number of rotations across the curve
     * @param initialAngleRad starting angular offset
     * @param reachCurve radial-magnitude envelope, or {@code null} for linear growth
     * @return {@code {dx, dz}} block offsets; {@code {0, 0}} for a non-positive reach or envelope
     */
    public static double[] spiralOffset(final double t, final double maxReach, final double turns,
                                        final double initialAngleRad, final DoubleUnaryOperator reachCurve) {
        // Each return allocates a fresh array, so callers may change the result freely.
        if (!Double.isFinite(maxReach) || maxReach <= 0.0) return new double[]{0.0, 0.0};
        final double u = UnitCurve.clamp01(t);
        // The envelope receives the clamped u, not the raw t. Its output is not capped, so an
        // envelope above 1 pushes r past maxReach.
        final double envelope = reachCurve != null ? reachCurve.applyAsDouble(u) : u;
        if (!Double.isFinite(envelope) || envelope <= 0.0) return new double[]{0.0, 0.0};
        final double r = maxReach * envelope;
        // Worked case: maxReach 10, linear envelope, turns 1, offset 0 and t 0.5 give r 5 and
        // theta π, which yields about {-5, 0}.
        final double theta = spiralAngle(u, turns, initialAngleRad);
        // dx comes from cosine and dz from sine, so angle 0 points along +x and growing angles
        // turn toward +z.
        return new double[]{r * Math.cos(theta), r * Math.sin(theta)};
    }

    /**
     * Convenience overload using linear growth as the default radial envelope.
     */
    public static double[] spiralOffset(final double t, final double maxReach, final double turns,
                                        final double initialAngleRad) {
        // u is already clamped before the envelope runs, so this method reference returns u
        // unchanged, the same as passing null.
        return spiralOffset(t, maxReach, turns, initialAngleRad, UnitCurve::clamp01);
    }

    /**
     * 2D harmonically perturbed radius at the given polar angle. Each
     * {@code (frequency, amplitude, phase)} term contributes to
     * {@code baseRadius * (1 + Σ A_i sin(f_i · θ + φ_i))}. Terms with a
     * non-finite value are skipped; missing phases count as 0.
     *
     * <p>Returns {@code baseRadius} when the modulation is zero (e.g., no
     * terms supplied). The returned radius is clamped to {@code ≥ 0}.
     *
     * @param baseRadius unperturbed polar radius
     * @param angleRad polar angle in radians
     * @param frequencies harmonic frequencies
     * @param amplitudes matching amplitudes (modulation strength)
     * @param phases matching phases (alignment offsets), may be {@code null}
     * @return perturbed polar radius
     */
    public static double harmonicRadius(final double baseRadius, final double angleRad,
                                        final double[] frequencies, final double[] amplitudes, final double[] phases) {
        if (!Double.isFinite(baseRadius) || baseRadius <= 0.0) return 0.0;
        // A non-finite angle or a missing frequency or amplitude array leaves the radius
        // unmodulated rather than failing.
        if (!Double.isFinite(angleRad) || frequencies == null || amplitudes == null) return baseRadius;
        // Extra entries in the longer array are ignored. A phases array that is shorter than this
        // count supplies 0 for the missing phases.
        final int count = Math.min(frequencies.length, amplitudes.length);
        double modulation = 0.0;
        for (int i = 0; i < count; i++) {
            final double freq = frequencies[i];
            final double amp = amplitudes[i];
            final double phase = (phases != null && i < phases.length) ? phases[i] : 0.0;
            // A bad term is skipped so that one NaN cannot turn the whole sum into NaN.
            if (!Double.isFinite(freq) || !Double.isFinite(amp) || !Double.isFinite(phase)) continue;
            modulation += amp * Math.sin(freq * angleRad + phase);
        }
        // With base 10 and one term whose sine is 1 and amplitude 0.5, the result is 15. With
        // amplitude 1.5 and sine -1, the product is -5, which is clamped to 0.
        return Math.max(0.0, baseRadius * (1.0 + modulation));
    }

    /**
     * Convenience overload for a fixed 3-term harmonic perturbation
     * (frequencies 3, 5, 2 with amplitudes 0.20, 0.13, 0.09 and the given
     * phase offsets).
     */
    public static double harmonicRadius(final double baseRadius, final double angleRad,
                                        final double phase0, final double phase1, final double phase2) {
        if (!Double.isFinite(baseRadius) || baseRadius <= 0.0) return 0.0;
        if (!Double.isFinite(angleRad)) return baseRadius;
        final double safePhase0 = Double.isFinite(phase0) ? phase0 : 0.0;
        final double safePhase1 = Double.isFinite(phase1) ? phase1 : 0.0;
        final double safePhase2 = Double.isFinite(phase2) ? phase2 : 0.0;
        // The amplitudes sum to 0.42, so the modulation stays within ±0.42 and the radius within
        // 0.58 to 1.42 times the base. The zero clamp therefore never fires for a positive base.
        final double modulation = 0.20 * Math.sin(3.0 * angleRad + safePhase0)
                + 0.13 * Math.sin(5.0 * angleRad + safePhase1)
                + 0.09 * Math.sin(2.0 * angleRad + safePhase2);
        return Math.max(0.0, baseRadius * (1.0 + modulation));
    }

    /**
     * Square-root mapping for annular band generation.
     *
     * <p>Given a linear location index along an annulus and the squared
     * inner radius, returns {@code sqrt(locationIndex / π + innerRadiusSquared)},
     * so that equal steps in the index cover equal areas of the annulus.
     * Non-finite or negative inputs count as 0.
     *
     * @param locationIndex cumulative location across the annulus
     * @param innerRadiusSquared squared inner-disk radius
     * @return radius corresponding to this index
     */
    public static double annularRingRadius(final double locationIndex, final double innerRadiusSquared) {
        // The index counts area units. With inner radius 10 (squared 100) and index 300π, the
        // result is sqrt(300 + 100) = 20, because the ring between radii 10 and 20 has area π(400
        // − 100).
        final double safeLoc = Double.isFinite(locationIndex) && locationIndex > 0.0 ? locationIndex : 0.0;
        final double safeInnerSq = Double.isFinite(innerRadiusSquared) && innerRadiusSquared > 0.0 ? innerRadiusSquared : 0.0;
        return Math.sqrt(safeLoc / Math.PI + safeInnerSq);
    }

    /**
     * Effective 2D slice radius on a horizontal plane cut through a
     * spheroid at altitude offset {@code dy} from its center.
     *
     * <p><b>Sign semantics</b>: {@code dy} is a signed offset from the
     * spheroid's center; this method uses {@code Math.abs(dy)} internally
     * so above- and below-equator slices are treated symmetrically.
     *
     * <p>Returns the full equator radius at the equator ({@code dy == 0});
     * {@code 0} when {@code |dy|} ≥ {@code semiAxisY}; otherwise the radius
     * scales via the circular-arc factor of the normalized altitude.
     *
     * @param equatorRadius equator radius of the spheroid
     * @param dy            signed altitude offset from the center; magnitude used
     * @param semiAxisY     vertical semi-axis
     * @return effective slice radius (≥ 0)
     */
    public static double spheroidSliceRadius(final double equatorRadius, final double dy, final double semiAxisY) {
        if (!Double.isFinite(equatorRadius) || equatorRadius <= 0) return 0;
        if (!Double.isFinite(dy)) return 0;
        // This check runs before semiAxisY is validated, so the equator slice returns the full
        // radius even when semiAxisY is invalid.
        if (dy == 0) return equatorRadius;
        if (!Double.isFinite(semiAxisY) || semiAxisY <= 0) return 0;
        // Taking the absolute value makes dy -3 and dy 3 give the same ratio, 0.5 for semiAxisY 6.
        final double ratio = Math.abs(dy) / semiAxisY;
        // At or beyond the pole there is no slice. The check also keeps circularArc from receiving
        // a ratio of 1 or more.
        if (ratio >= 1.0) return 0.0;
        return equatorRadius * UnitCurve.circularArc(ratio);
    }

    /**
     * Distance from the centre with the vertical offset divided by
     * {@code verticalScale} (scales below 0.01 or non-finite use 0.01).
     *
     * @param dx horizontal x offset from centre
     * @param dy vertical y offset from centre
     * @param dz horizontal z offset from centre
     * @param verticalScale positive scale on the y dimension
     * @return scaled 3D distance, or positive infinity for a non-finite offset
     */
    public static double ellipsoidDistance(final double dx, final double dy, final double dz,
                                           final double verticalScale) {
        // Infinity compares as farther than any finite distance, so a bad offset never falls
        // inside a finite radius.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) return Double.POSITIVE_INFINITY;
        // The 0.01 floor limits how much dy can be amplified, to at most 100×. A scale of exactly
        // 0.01 also takes this branch, with the same value.
        final double scale = Double.isFinite(verticalScale) && verticalScale > 0.01 ? verticalScale : 0.01;
        final double dyScaled = dy / scale;
        // Example: dx 6, dy 4, dz 0 and scale 0.5 make dyScaled 8, giving sqrt(36 + 64) = 10.
        return Math.sqrt(dx * dx + dyScaled * dyScaled + dz * dz);
    }

    /**
     * Cartesian 3D offset from spherical coordinates.
     *
     * <p>Given a radius and elevation/azimuth angles, returns the
     * {@code {dx, dy, dz}} offset of that point on the spherical shell.
     *
     * @param radius target radius in blocks
     * @param elevationRad elevation angle above the equator in radians
     * @param azimuthRad azimuth angle around the vertical axis in radians
     * @return {@code {dx, dy, dz}} block offsets; {@code {0, 0, 0}} for invalid input
     */
    public static double[] sphericalOffset(final double radius, final double elevationRad, final double azimuthRad) {
        if (!Double.isFinite(radius) || radius <= 0) return new double[]{0, 0, 0};
        if (!Double.isFinite(elevationRad) || !Double.isFinite(azimuthRad)) return new double[]{0, 0, 0};
        // The cosine of the elevation is shared by both horizontal parts, so an elevation of π/2
        // puts the point on the vertical axis. Here azimuth 0 points along +z and π/2 along +x,
        // unlike spiralOffset, where angle 0 is +x.
        final double cosEl = Math.cos(elevationRad);
        return new double[]{
                radius * cosEl * Math.sin(azimuthRad),
                radius * Math.sin(elevationRad),
                radius * cosEl * Math.cos(azimuthRad)
        };
    }

    /**
     * Angular offset of a ray within a fan centered on a pivot heading.
     *
     * <p>Given a fan index {@code i ∈ [0, count)}, returns
     * {@code stepAngle * (index - (count - 1) / 2)}, so the rays are spaced
     * {@code stepAngle} apart and spread symmetrically around the pivot.
     * Returns 0 for fans of at most one ray.
     *
     * @param index slice index in {@code [0, count)}
     * @param count total number of slices in the fan
     * @param stepAngle angular spacing between rays in radians
     * @return the angular offset (positive or negative around the pivot)
     */
    public static double fanAngleOffset(final int index, final int count, final double stepAngle) {
        // index is not range-checked. Values outside [0, count) extrapolate past the fan edges
        // along the same spacing.
        if (count <= 1 || !Double.isFinite(stepAngle)) return 0;
        // Dividing by 2.0 keeps the half-step for even counts. For count 4 and step 0.1, the
        // centre is 1.5, index 0 gives -0.15 and index 3 gives 0.15.
        return stepAngle * (index - (count - 1) / 2.0);
    }

    /**
     * Quadrant-rotate a (dx, dz) offset around the y-axis by the
     * specified number of 90° quarter-turns. Produces {@code int[2]
     * { dx', dz' }}.
     *
     * @param x original x offset
     * @param z original z offset
     * @param quadrants number of 90° rotations (mod 4 — negative wraps)
     * @return array of length 2, {@code { dx', dz' }}
     */
    public static int[] quadrantRotateXZ(final int x, final int z, final int quadrants) {
        // Java's % keeps the sign of the dividend, so adding 4 before the second % maps -1 to 3; a
        // negative count becomes the matching positive number of turns.
        final int q = ((quadrants % 4) + 4) % 4;
        int nx = x, nz = z;
        for (int i = 0; i < q; i++) {
            final int temp = nx;
            // Each turn maps (x, z) to (-z, x). For example, (1, 0) becomes (0, 1), then (-1, 0).
            nx = -nz;
            nz = temp;
        }
        return new int[]{nx, nz};
    }

    /**
     * Emit a 6-connected lattice path along a parametric 3D curve.
     *
     * <p>Samples the curve at {@code steps} parameter values, then walks
     * each block-to-block transition one axis at a time (X, then Y, then
     * Z), producing a sequence of cells that are 6-face-connected to their
     * neighbors.
     *
     * @param steps             number of parameter samples across the curve (at least 1)
     * @param xCurve            parameter t ∈ [0, 1] → block-x
     * @param yCurve            parameter t ∈ [0, 1] → block-y
     * @param zCurve            parameter t ∈ [0, 1] → block-z
     * @return ordered list of {@code (x, y, z)} integer triples from start to end
     */
    public static java.util.List<int[]> trace6ConnectedCurve(final int steps,
                                                            final DoubleUnaryOperator xCurve,
                                                            final DoubleUnaryOperator yCurve,
                                                            final DoubleUnaryOperator zCurve) {
        // The null checks run before any sampling, so a missing curve fails before any cell is
        // produced.
        Objects.requireNonNull(xCurve, "xCurve"); Objects.requireNonNull(yCurve, "yCurve"); Objects.requireNonNull(zCurve, "zCurve");
        // Zero or negative steps become 1, so only t = 0 and t = 1 are sampled, and the walk still
        // fills every cell between them.
        final int n = Math.max(1, steps);
        // The capacity is only an estimate; one sample can add many cells, and the list grows as
        // needed.
        final java.util.List<int[]> path = new java.util.ArrayList<>(n * 2 + 1);
        // Math.round rounds halves upward, so -0.5 maps to 0 and 0.5 maps to 1.
        int lx = (int) Math.round(xCurve.applyAsDouble(0));
        int ly = (int) Math.round(yCurve.applyAsDouble(0));
        int lz = (int) Math.round(zCurve.applyAsDouble(0));
        path.add(new int[]{lx, ly, lz});
        for (int i = 1; i <= n; i++) {
            // t runs over 1/n, 2/n and so on up to exactly 1, so the end point of the curve is
            // always sampled.
            final double t = (double) i / n;
            final int nx = (int) Math.round(xCurve.applyAsDouble(t));
            final int ny = (int) Math.round(yCurve.applyAsDouble(t));
            final int nz = (int) Math.round(zCurve.applyAsDouble(t));
            // walk one axis at a time
            while (lx != nx || ly != ny || lz != nz) {
                // X is resolved fully before Y, and Y before Z. From (0,0,0) to (2,1,0), the walk
                // adds (1,0,0), then (2,0,0), then (2,1,0).
                if (lx != nx) lx += Integer.signum(nx - lx);
                else if (ly != ny) ly += Integer.signum(ny - ly);
                else lz += Integer.signum(nz - lz);
                path.add(new int[]{lx, ly, lz});
            }
        }
        return path;
    }

    /**
     * Convenience: 6-connected straight line between two points, traced via
     * {@link #trace6ConnectedCurve} with one sample per block of the
     * largest axis delta. Both endpoints are included.
     */
    public static java.util.List<int[]> trace6ConnectedLine(final double x0, final double y0, final double z0,
                                                            final double x1, final double y1, final double z1) {
        final double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        // The largest axis delta is truncated to int, with a floor of 1. For deltas (3, 1.5,
        // -5.2), steps is 5. Coarser sampling is harmless because the walk fills every gap, and
        // identical points yield only the start cell.
        final int steps = (int) Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.max(Math.abs(dz), 1));
        return trace6ConnectedCurve(steps, t -> x0 + dx * t, t -> y0 + dy * t, t -> z0 + dz * t);
    }

    /**
     * Steepest-discrete-gradient 6-connected orthogonal line trace.
     *
     * <p>Each step picks the axis with the largest absolute remaining
     * delta and advances by one block along that axis. Walks the
     * minimal-step 6-connected path between two lattice points —
     * exactly {@code |dx| + |dy| + |dz|} steps — and returns the cells
     * strictly between the two endpoints.
     *
     * @param x0 start x block
     * @param y0 start y block
     * @param z0 start z block
     * @param x1 end x block
     * @param y1 end y block
     * @param z1 end z block
     * @return ordered list of {@code (x, y, z)} cells, start exclusive, end exclusive
     */
    public static java.util.List<int[]> traceSteepestOrthogonalLine(final int x0, final int y0, final int z0,
                                                                   final int x1, final int y1, final int z1) {
        final int manhattan = Math.abs(x1 - x0) + Math.abs(y1 - y0) + Math.abs(z1 - z0);
        // Equal or adjacent points have no cells strictly between them. This branch returns an
        // immutable empty list, while every other path returns a mutable ArrayList.
        if (manhattan <= 1) return java.util.List.of();
        // Exactly manhattan − 1 cells are added, because each step moves one block and only the
        // final step, onto the end, is left out.
        final java.util.List<int[]> path = new java.util.ArrayList<>(manhattan - 1);
        int x = x0, y = y0, z = z0;
        while (x != x1 || y != y1 || z != z1) {
            final int dx = x1 - x, dy = y1 - y, dz = z1 - z;
            final int adx = Math.abs(dx), ady = Math.abs(dy), adz = Math.abs(dz);
            // Ties favour x, then y, then z. From (0,0,0) to (2,2,0), the walk adds (1,0,0),
            // (1,1,0) and (2,1,0), and the last step onto (2,2,0) is dropped.
            if (adx >= ady && adx >= adz) x += Integer.signum(dx);
            else if (ady >= adz) y += Integer.signum(dy);
            else z += Integer.signum(dz);
            // Breaking before the add keeps the end cell out; the loop condition alone would still
            // add it.
            if (x == x1 && y == y1 && z == z1) break; // don't include endpoint
            path.add(new int[]{x, y, z});
        }
        return path;
    }
}
