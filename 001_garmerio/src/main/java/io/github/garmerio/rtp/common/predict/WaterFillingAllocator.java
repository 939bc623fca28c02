/*
 * Splits a shared rate budget across keyed demanders, giving each at most its demand and sharing
 * the rest by weight. allocate builds an ordered result in the demand map's iteration order and
 * returns full demands at once when the budget covers them. Otherwise it loops: each round
 * computes a rate per unit weight from the remaining budget, fixes every demander that rate would
 * satisfy at its demand, returns their unused share to the pool and repeats until a round fixes
 * none. normalizeShares turns any rate map into fractions summing to 1. Both depend on sanitize,
 * which maps null, NaN, infinite and non-positive values to 0.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Capped weighted water-filling rate-share allocator.
 *
 * <p>Given a set of demanders each with a deliverable rate demand (in ticks/sec or any
 * other consistent unit) and a controller weight, plus a finite shared budget, the allocator
 * returns the rate each demander should be planned to receive. Allocations are weight-
 * proportional, capped at each demander's deliverable demand, with surplus redistributed to
 * uncapped demanders.
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>Sanitize inputs (null/negative/{@code NaN}/infinite → 0).</li>
 *   <li>If total deliverable demand ≤ budget, give every demander its full deliverable demand
 *       (rate-complete fast path).</li>
 *   <li>Otherwise iteratively: compute {@code shareRate = weight_i * totalRemainingBudget /
 *       totalRemainingWeight}. Demanders whose {@code deliverable_i} is ≤ {@code shareRate}
 *       are capped — they receive their full {@code deliverable_i}, and their unused share
 *       returns to the pool. Repeat until no demander is capped, then assign each uncapped
 *       demander {@code shareRate}. If all remaining weights are zero, the budget is split
 *       equally instead.</li>
 * </ol>
 *
 * <h3>Demand vs deliverable</h3>
 * <p>Callers pass <em>deliverable</em> demand (planned scheduled rate and/or measured
 * completion), not raw queue rate, so a demander with a large queue but little real progress
 * does not take share from demanders that can use it.</p>
 *
 * <h3>Weight, not multiplier</h3>
 * <p>This allocator takes <em>weight</em> — the relative share demanded — not a multiplier
 * that caps the deliverable <em>throughput</em>. Weight determines share fraction; the
 * deliverable demand caps the absolute rate.</p>
 */
public final class WaterFillingAllocator {

    /**
     * Tolerance for floating-point comparisons, so rounding leftovers neither start another round
     * nor leave a demander just short of its cap.
     */
    private static final double EPSILON = 1e-12;

    private WaterFillingAllocator() { /* utility */ }

    /**
     * Compute per-demander rate shares.
     *
     * @param deliverableDemands map from demander key to deliverable rate demand
     * @param weights            map from same key to weight; missing entries default 0
     * @param totalBudget        total shared rate budget (e.g. tick budget / sec)
     * @param <K>                demander key type
     * @return ordered map from key to assigned rate; weight-proportional, capped at demand
     */
    public static <K> Map<K, Double> allocate(
            Map<K, Double> deliverableDemands,
            Map<K, Double> weights,
            double totalBudget
    ) {
        Map<K, Double> out = new LinkedHashMap<>();
        // Null or empty demand gives an empty, mutable result.
        if (deliverableDemands == null || deliverableDemands.isEmpty()) return out;

        double sumDemands = 0.0;
        for (Map.Entry<K, Double> e : deliverableDemands.entrySet()) {
            double d = sanitize(e.getValue());
            // Every key is preset to 0, so keys with zero demand, or that receive nothing, still
            // appear in the result.
            out.put(e.getKey(), 0.0);
            sumDemands += d;
        }
        // A NaN or non-positive budget, or all-zero demand, leaves every key at 0; an infinite
        // budget passes this check and takes the fast path below.
        if (Double.isNaN(totalBudget) || totalBudget <= 0.0 || sumDemands <= 0.0) {
            return out;
        }

        // Because of the tolerance, a budget just below total demand still grants every demand in
        // full.
        if (totalBudget >= sumDemands - EPSILON) {
            for (Map.Entry<K, Double> e : deliverableDemands.entrySet()) {
                out.put(e.getKey(), sanitize(e.getValue()));
            }
            return out;
        }

        List<K> keys = new ArrayList<>(deliverableDemands.keySet());
        boolean[] capped = new boolean[keys.size()];
        double remainingRate = totalBudget;
        // Each round either caps at least one more demander and continues, or assigns the rest and
        // breaks, so the loop runs at most once per key plus once more.
        while (remainingRate > EPSILON) {
            double activeWeightSum = 0.0;
            int activeCount = 0;
            for (int i = 0; i < keys.size(); i++) {
                if (capped[i]) continue;
                K k = keys.get(i);
                double d = sanitize(deliverableDemands.get(k));
                // Zero demand is marked capped at once and keeps its preset 0.
                if (d <= 0.0) { capped[i] = true; continue; }
                double w = weights == null ? 0.0 : sanitize(weights.get(k));
                activeWeightSum += w;
                activeCount++;
            }
            if (activeCount == 0) break;
            if (activeWeightSum <= 0.0) {
                // Equal split when every active weight is 0. Example: budget 9, demands 2, 10 and
                // 10: share 3 caps the first at 2; the next round splits the remaining 7 into 3.5
                // each.
                double share = remainingRate / activeCount;
                boolean anyCappedThisRound = false;
                for (int i = 0; i < keys.size(); i++) {
                    if (capped[i]) continue;
                    K k = keys.get(i);
                    double d = sanitize(deliverableDemands.get(k));
                    if (d <= share + EPSILON) {
                        out.put(k, d);
                        remainingRate -= d;
                        capped[i] = true;
                        anyCappedThisRound = true;
                    }
                }
                if (anyCappedThisRound) continue;
                for (int i = 0; i < keys.size(); i++) {
                    if (capped[i]) continue;
                    out.put(keys.get(i), share);
                }
                break;
            }
            // theta is the rate per unit weight. Example: budget 10, A with demand 2 and weight 1,
            // B with demand 20 and weight 1: theta 5 caps A at 2 and leaves 8; the next round
            // gives theta 8, and B gets min(20, 8) = 8.
            double theta = remainingRate / activeWeightSum;
            boolean anyCappedThisRound = false;
            for (int i = 0; i < keys.size(); i++) {
                if (capped[i]) continue;
                K k = keys.get(i);
                double d = sanitize(deliverableDemands.get(k));
                double w = weights == null ? 0.0 : sanitize(weights.get(k));
                double candidate = theta * w;
                // When other demanders have weight, a zero-weight demander gets candidate 0, is
                // never capped here and ends with 0.
                if (candidate >= d - EPSILON) {
                    out.put(k, d);
                    // Flooring at 0 stops rounding from leaving a tiny negative budget that would
                    // feed the next theta.
                    remainingRate = Math.max(0.0, remainingRate - d);
                    capped[i] = true;
                    anyCappedThisRound = true;
                }
            }
            if (anyCappedThisRound) continue;
            for (int i = 0; i < keys.size(); i++) {
                if (capped[i]) continue;
                K k = keys.get(i);
                double d = sanitize(deliverableDemands.get(k));
                double w = weights == null ? 0.0 : sanitize(weights.get(k));
                // Each remaining demander gets its weight's share of what is left, never more than
                // its own demand.
                out.put(k, Math.min(d, theta * w));
            }
            break;
        }
        return out;
    }

    /**
     * Normalize a set of planned rates into a {@code [0..1]} share distribution.
     */
    public static <K> Map<K, Double> normalizeShares(Map<K, Double> plannedRates) {
        // Null or empty input gives an immutable empty map.
        if (plannedRates == null || plannedRates.isEmpty()) return Collections.emptyMap();
        double sum = 0.0;
        for (Double v : plannedRates.values()) {
            double s = sanitize(v);
            sum += s;
        }
        Map<K, Double> out = new LinkedHashMap<>();
        for (Map.Entry<K, Double> e : plannedRates.entrySet()) {
            double v = sanitize(e.getValue());
            // When every rate sanitizes to 0, each key gets 0 instead of a division by zero.
            // Example: rates 3 and 1 give 0.75 and 0.25.
            out.put(e.getKey(), sum > 0.0 ? v / sum : 0.0);
        }
        return Collections.unmodifiableMap(out);
    }

    private static double sanitize(Double value) {
        if (value == null || Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0) return 0.0;
        return value;
    }
}
