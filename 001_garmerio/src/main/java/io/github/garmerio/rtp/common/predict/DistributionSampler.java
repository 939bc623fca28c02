/*
 * Static helpers that turn uniform or Gaussian random inputs into biased positions in [0,1],
 * integer indices, weighted pool picks, deterministic 64-bit seeds and grid anchors. Every method
 * is stateless. Randomness enters only through the DoubleSupplier or IntUnaryOperator passed in,
 * or through ThreadLocalRandom in the convenience overloads, so the supplier-taking forms return
 * the same result for the same inputs. radialAreaExponent yields a value in [0.5, 1], the kind of
 * value sampleTruncatedNormal accepts as its radialExponent. spreadPoolWeight output can pass
 * through normalizePoolWeights before sampleWeightedIndex picks from it. variantSeed and
 * gridCellSample share the same SplitMix finalizer constants.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

/**
 * Parameterized probability-distribution based location sampling (pure functions).
 *
 * <h2>Mathematical foundations</h2>
 *
 * <p>All "map position" sampling functions below produce values in {@code [0, 1]} interpreted as
 * <em>quantile coordinates</em>; {@link #radialAreaExponent(double, double)} derives an exponent
 * from the inner/outer radius ratio of a ring band.
 *
 * <h3>1. Inverse transform sampling</h3>
 *
 * <p>For a random variable {@code X} with continuous CDF {@code F(x) = P(X ≤ x)}, if
 * {@code U ~ Uniform(0,1)} then {@code X0 = F^{-1}(U)} has the same law as {@code X}.
 * {@link #samplePowerLaw(double, double)} applies the power-law shaping {@code u^exp}.
 *
 * <h3>2. Truncated normal distribution</h3>
 *
 * <p>{@code N(μ, σ²)} has density
 * {@code p(x) = 1/(σ√(2π)) · exp(-(x-μ)²/(2σ²))}.
 *
 * <p>The truncated variant keeps only {@code x ∈ [0,1]}:
 * {@code p(x) = (1/(σ√(2π))·exp(-(x-μ)²/(2σ²))) / (Φ((1-μ)/σ) - Φ(-μ/σ))}
 * where {@code Φ} is the standard normal CDF. Near {@code μ=0} or {@code μ=1},
 * plain rejection discards many candidates — the reflection step in
 * {@link #sampleTruncatedNormal(double, double, double)} mirrors an out-of-bound candidate
 * about the nearby bound.
 *
 * <h3>3. Weighted probabilistic (pool) selection</h3>
 *
 * <p>For nonnegative integer weights {@code wᵢ}, select index {@code k} with probability
 * {@code P(k) = wₖ / Σᵢ wᵢ}. See {@link #sampleWeightedIndex(int[], IntUnaryOperator)}.
 *
 * <h3>4. LCM multipliers for pool sub-weights</h3>
 *
 * <p>Logical pool weights are spread as {@code wᵢ · L / nᵢ} where
 * {@code L = lcm(3..10) = 2520} and {@code nᵢ} is the number of preset variants.
 *
 * <h3>5. Deterministic variant hashing (FNV-1a + SplitMix)</h3>
 *
 * <ul>
 *   <li>FNV-1a 64-bit: offset basis {@code 14695981039346656037}, prime
 *       {@code 1099511628211} — see {@link #variantSeed(String, long)}.</li>
 *   <li>SplitMix finalizer: increment {@code 0x9E3779B97F4A7C15} (golden ratio), then
 *       multipliers {@code 0xBF58476D1CE4E5B9} and {@code 0x94D049BB133111EB}.</li>
 * </ul>
 */
public final class DistributionSampler {

    /** Max samples before falling back when truncated-normal rejection makes no progress. */
    public static final int MAX_REJECTION_ATTEMPTS = 64;

    /** lcm(3,4,5,6,7,8,9,10) — pool sub-weight multiplier for variant spread. */
    public static final int LCM_1_TO_10 = 2520;

    /**
     * FNV-1a offset basis written in hex; it is the same value as the decimal basis given in the
     * class comment.
     */
    private static final long FNV1A_64_OFFSET_BASIS = 0xCBF29CE484222325L;
    private static final long FNV1A_64_PRIME = 1099511628211L;
    /**
     * Used both to spread the variant index in variantSeed and as the pre-mix increment in
     * gridCellSample.
     */
    private static final long GOLDEN_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long SPLITMIX_MUL_1 = 0xBF58476D1CE4E5B9L;
    private static final long SPLITMIX_MUL_2 = 0x94D049BB133111EBL;

    /** Multipliers for grid-cell hashing (not used for variant seeds). */
    private static final long GRID_CELL_PRIME_X = 341873128712L;
    private static final long GRID_CELL_PRIME_Z = 132897987541L;

    /**
     * The class holds only static members, so the constructor is private and never called.
     */
    private DistributionSampler() {
    }

    // ==================== 1. Power-law (CDF-based stretch sampling) ====================

    /**
     * Applies power-law bias {@code u^exp} after clamping {@code u} to {@code [0,1]}.
     *
     * <p>If {@code exp} is not finite or {@code exp <= 0}, the exponent is treated as {@code 1}
     * (uniform).
     */
    public static double samplePowerLaw(double u, double exp) {
        // Clamping before the power keeps the base in [0,1], so the result stays in [0,1] for any
        // positive exponent. For example, u 0.5 with exp 2 gives 0.25, pulling samples toward 0,
        // while exp 0.5 gives about 0.707, pulling them toward 1.
        double uu = UnitCurve.clamp01(u);
        // An exponent of 1 is short-circuited because u^1 is u. NaN, infinite, zero and negative
        // exponents also return the clamped input unchanged.
        if (!Double.isFinite(exp) || exp <= 0 || exp == 1.0) {
            return uu;
        }
        return Math.pow(uu, exp);
    }

    /** Convenience overload using {@link ThreadLocalRandom} for the uniform input. */
    public static double samplePowerLaw(double exp) {
        return samplePowerLaw(ThreadLocalRandom.current().nextDouble(), exp);
    }

    /**
     * Power-law sample mapped to an integer index {@code [0, range)}.
     * Exponent semantics match {@link #samplePowerLaw(double, double)}.
     */
    public static long samplePowerLawIndex(long range, double exp, DoubleSupplier uniform01) {
        Objects.requireNonNull(uniform01, "uniform01");
        // A non-positive range has no valid index, so 0 is returned without drawing from
        // uniform01.
        if (range <= 0) {
            return 0L;
        }
        double u = samplePowerLaw(uniform01.getAsDouble(), exp);
        // Truncation floors the non-negative product. u can be exactly 1, giving v == range, which
        // the next line pulls back to range - 1. Example: range 10 with u 0.37 gives index 3.
        long v = (long) (range * u);
        return Math.min(range - 1, Math.max(0, v));
    }

    public static long samplePowerLawIndex(long range, double exp) {
        return samplePowerLawIndex(range, exp, () -> ThreadLocalRandom.current().nextDouble());
    }

    /**
     * Returns {@code (1 + clamp01(drad / radRad)) / 2}, or {@code 0.5} when either radius is not
     * finite or {@code radRad <= 0}.
     */
    public static double radialAreaExponent(double drad, double radRad) {
        if (!Double.isFinite(drad) || !Double.isFinite(radRad) || radRad <= 0) {
            return 0.5;
        }
        // Example: drad 50 within radRad 200 gives ring 0.25 and exponent 0.625. A ratio of 1 or
        // more gives 1, and a ratio of 0 gives 0.5.
        double ring = UnitCurve.clamp01(drad / radRad);
        return (1.0 + ring) * 0.5;
    }

    // ==================== 2. Truncated normal (reflection bound handling) ====================

    /**
     * Samples {@code N(mean, stdDev²)} restricted to {@code [0,1]}, then applies
     * {@code u := u^(1/radialExponent)} when {@code radialExponent > 0}.
     *
     * <p>Rejection uses up to {@link #MAX_REJECTION_ATTEMPTS} standard-normal draws scaled by
     * {@code /8} (mild de-longtail). When {@code mean} lies within {@code 0.05} of a bound,
     * candidates beyond that bound are <em>reflected</em> across it before the range check.
     *
     * <p>If all attempts fail, falls back to {@code uniform01.getAsDouble()} or {@code mean} when
     * {@code uniform01} is {@code null}.
     */
    public static double sampleTruncatedNormal(double mean, double stdDev, double radialExponent,
                                               DoubleSupplier gaussianSource, DoubleSupplier uniform01) {
        Objects.requireNonNull(gaussianSource, "gaussianSource");
        // Non-finite means default to 0.5. A mean outside [0,1) is folded in by taking abs modulo
        // 1, so 1.0 becomes 0.0 and -1.25 becomes 0.25.
        double mu = Double.isFinite(mean) ? mean : 0.5;
        mu = mu >= 0 && mu < 1.0 ? mu : (Math.abs(mu) % 1.0);
        // Negative deviations are made positive and non-finite ones become 1. A zero deviation
        // makes every draw land exactly on mu, which is always accepted.
        double sigma = Double.isFinite(stdDev) ? Math.abs(stdDev) : 1.0;
        double raw = Double.NaN;
        for (int i = 0; i < MAX_REJECTION_ATTEMPTS; i++) {
            double jump = gaussianSource.getAsDouble();
            // Dividing by 8 before scaling by sigma makes the effective spread sigma/8. With mean
            // 0.5 and stdDev 1, a Gaussian draw of 2.0 becomes 0.75.
            jump /= 8.0;
            jump *= sigma;
            jump += mu;
            // Reflection applies only when mu is near a bound. With mu 0.02, a candidate of -0.1
            // becomes 0.1; with mu 0.98, 1.1 becomes 0.9. Candidates still outside [0,1], such as
            // those past the far bound, fail the range check and are redrawn.
            if (mu < 0.05 && jump < 0) {
                jump = -jump;
            } else if (mu > 0.95 && jump > 1) {
                jump = 2.0 - jump;
            }
            if (jump >= 0 && jump <= 1) {
                raw = jump;
                break;
            }
        }
        // raw stays NaN when every attempt failed, and the negated range check is true for NaN, so
        // the fallback runs. With a null uniform01 the folded mean itself is returned.
        if (!(raw >= 0 && raw <= 1)) {
            raw = uniform01 != null ? UnitCurve.clamp01(uniform01.getAsDouble()) : UnitCurve.clamp01(mu);
        }
        // The exponent is inverted: radialExponent 0.5 squares raw (0.6 becomes 0.36), pulling
        // toward 0. Non-positive or non-finite exponents leave raw as it is.
        if (Double.isFinite(radialExponent) && radialExponent > 0 && radialExponent != 1.0) {
            raw = Math.pow(raw, 1.0 / radialExponent);
        } else if (radialExponent == 1.0) {
            raw = Math.pow(raw, 1.0);
        }
        return raw;
    }

    public static double sampleTruncatedNormal(double mean, double stdDev, double radialExponent) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Binds nextGaussian and nextDouble of the calling thread's generator as the two
        // suppliers.
        return sampleTruncatedNormal(mean, stdDev, radialExponent, r::nextGaussian, r::nextDouble);
    }

    // ==================== 5. Deterministic variant hash (FNV-1a + SplitMix) ====================

    /**
     * 64-bit seed per variant, deterministic for a given namespace key and variant index.
     *
     * <p>FNV-1a 64 over the namespace key characters, then a SplitMix-style finalizer mixing with
     * {@code variantIndex} and {@link #GOLDEN_GAMMA}.
     */
    public static long variantSeed(String namespaceKey, long variantIndex) {
        // A null key skips the loop, leaving h at the offset basis so the seed depends only on
        // variantIndex.
        long h = FNV1A_64_OFFSET_BASIS;
        if (namespaceKey != null) {
            for (int i = 0; i < namespaceKey.length(); i++) {
                // Each whole 16-bit char is XORed in, followed by one prime multiply per char.
                h ^= (long) namespaceKey.charAt(i);
                h *= FNV1A_64_PRIME;
            }
        }
        // Spreading the index with GOLDEN_GAMMA separates adjacent indices before mixing. Index 0
        // leaves h unchanged here.
        h ^= variantIndex * GOLDEN_GAMMA;
        long z = h + GOLDEN_GAMMA;
        // Same three shift-xor-multiply rounds as mix64, applied after the GOLDEN_GAMMA offset.
        z = (z ^ (z >>> 30)) * SPLITMIX_MUL_1;
        z = (z ^ (z >>> 27)) * SPLITMIX_MUL_2;
        return z ^ (z >>> 31);
    }

    // ==================== 3. Weighted probabilistic pool selection ====================

    /**
     * Returns the first index where cumulative weight exceeds a uniform draw in {@code [0,totalW)}.
     *
     * <p>Non-positive weights are treated as {@code 0}. Returns {@code -1} when all weights are zero.
     */
    public static int sampleWeightedIndex(int[] weights, IntUnaryOperator boundedRandom) {
        Objects.requireNonNull(boundedRandom, "boundedRandom");
        if (weights == null || weights.length == 0) {
            return -1;
        }
        // Non-positive entries are skipped so they take no share of the roll.
        int totalWeight = 0;
        for (int w : weights) {
            if (w > 0) {
                totalWeight += w;
            }
        }
        if (totalWeight <= 0) {
            return -1;
        }
        // boundedRandom receives the total and is expected to return a value in [0, total).
        // Example: weights {3, 0, 5} give total 8. Rolls 0..2 pick index 0 and rolls 3..7 pick
        // index 2; the zero-weight index 1 is never picked.
        int roll = boundedRandom.applyAsInt(totalWeight);
        int cumulative = 0;
        for (int i = 0; i < weights.length; i++) {
            int weight = Math.max(0, weights[i]);
            cumulative += weight;
            if (roll < cumulative) {
                return i;
            }
        }
        // Reached only if the roll is not below the total, that is, when boundedRandom returned a
        // value outside its bound.
        return weights.length - 1;
    }

    // ==================== 4. LCM spread for pool sub-weights ====================

    /** Multiplies logical pool weight by {@link #LCM_1_TO_10} and divides by preset count. */
    public static int spreadPoolWeight(int logicalWeight, int presetCount) {
        // Weights and counts below 1 are raised to 1. Example: logical weight 2 over 3 presets
        // gives 2*2520/3 = 1680 each. Because 2520 divides evenly by every count from 1 to 10, the
        // presets together carry exactly 5040 for those counts.
        int lw = Math.max(1, logicalWeight);
        int n = Math.max(1, presetCount);
        return Math.max(1, (lw * LCM_1_TO_10) / n);
    }

    /**
     * Scales sub-weights above {@code wMax} by a uniform factor (preserving ordinal ranking)
     * and clamps the maximum to {@code wMax}.
     */
    public static int[] normalizePoolWeights(int[] subWeights, int wMax) {
        if (subWeights == null || subWeights.length == 0) {
            return new int[0];
        }
        int cap = Math.max(1, wMax);
        // maxW starts at 1, so input with only non-positive entries takes the unscaled path and
        // becomes all 1s.
        int maxW = 1;
        for (int w : subWeights) {
            if (w > maxW) {
                maxW = w;
            }
        }
        int[] out = new int[subWeights.length];
        // Already within the cap: values are copied, with non-positive ones raised to 1.
        if (maxW <= cap) {
            for (int i = 0; i < subWeights.length; i++) {
                out[i] = Math.max(1, subWeights[i]);
            }
            return out;
        }
        // Example: cap 100 and weights {400, 50, 1} give scale 0.25 and output {100, 13, 1}.
        // Rounding and the floor of 1 can make close weights equal, so order is kept only as
        // non-decreasing.
        double scale = cap / (double) maxW;
        for (int i = 0; i < subWeights.length; i++) {
            int scaled = (int) Math.round(subWeights[i] * scale);
            out[i] = Math.min(cap, Math.max(1, scaled));
        }
        return out;
    }

    /**
     * Pure grid-cell jitter: one deterministic sample per cell seeded from {@code mixSeed}.
     *
     * @return {@code {chunkX, chunkZ}} anchor chunk coordinates
     */
    public static int[] gridCellSample(int chunkX, int chunkZ, int gridChunks, long mixSeed, int presetSeed) {
        int g = Math.max(1, gridChunks);
        // floorDiv rounds toward negative infinity, so chunk -1 with grid 4 lands in cell -1, not
        // 0. Every chunk of a cell yields the same seed and therefore the same anchor.
        int cellX = Math.floorDiv(chunkX, g);
        int cellZ = Math.floorDiv(chunkZ, g);
        // The products are computed in long because the multipliers are long; overflow wraps
        // silently.
        long seed = mixSeed
                + cellX * GRID_CELL_PRIME_X
                + cellZ * GRID_CELL_PRIME_Z
                + presetSeed;
        long h1 = mix64(seed + GOLDEN_GAMMA);
        // A second, differently offset mix of the same seed supplies the Z offset.
        long h2 = mix64(seed + 0x3C6EF372FE94F82AL);
        // The unsigned remainder keeps dx in [0, g) even when the hash is negative, so the anchor
        // always lies inside the cell. Cell 2 of grid 4 gives a chunk in 8..11.
        int dx = (int) Long.remainderUnsigned(h1, g);
        int dz = (int) Long.remainderUnsigned(h2, g);
        return new int[]{cellX * g + dx, cellZ * g + dz};
    }

    /**
     * SplitMix64 finalizer rounds without the increment, which callers add to the input
     * themselves.
     */
    private static long mix64(long z) {
        z = (z ^ (z >>> 30)) * SPLITMIX_MUL_1;
        z = (z ^ (z >>> 27)) * SPLITMIX_MUL_2;
        return z ^ (z >>> 31);
    }
}
