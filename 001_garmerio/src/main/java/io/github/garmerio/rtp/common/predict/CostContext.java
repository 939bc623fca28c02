/*
 * Holds a fixed set of named numbers that governor policies read, built either from a map or
 * through the Builder. Lookups fall back to NaN or to a caller default when a key is absent.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Metric query context for policy functions used by the
 * {@link ComparativeCostGovernor}.
 *
 * <p>This class is <strong>immutable</strong> (all metrics in the backing map
 * are fixed at construction). A {@link Builder} is provided for incremental
 * accumulation before freezing.
 */
public final class CostContext {
    private final Map<String, Double> metrics;

    /**
     * Creates a context holding an unmodifiable copy of the given metrics.
     */
    public CostContext(Map<String, Double> metrics) {
        // Copying the map means later changes to the caller's map, or further Builder calls, do
        // not show up in this context.
        this.metrics = (metrics == null || metrics.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(metrics));
    }

    /**
     * Factory for incremental Builder accumulation.
     */
    public static Builder builder() {
        return new Builder();
    }

    public double get(String key, double defaultValue) {
        // The default applies only when the key is absent.
        return metrics.getOrDefault(key, defaultValue);
    }

    public double get(String key) {
        // A missing metric reads as NaN, which evaluateVarianceGated never counts as losing.
        return metrics.getOrDefault(key, Double.NaN);
    }

    public boolean has(String key) {
        return metrics.containsKey(key);
    }

    /**
     * Same result as has.
     */
    public boolean contains(String key) {
        return has(key);
    }

    public Map<String, Double> metrics() {
        return metrics;
    }

    /**
     * Builder for accumulating CostContext metrics; {@link #build()} produces
     * an immutable copy.
     */
    public static final class Builder {
        private final Map<String, Double> map = new HashMap<>();

        public Builder with(String key, double value) {
            map.put(key, value);
            return this;
        }

        /**
         * Each build copies the current entries, so one Builder can produce several independent
         * contexts.
         */
        public CostContext build() {
            return new CostContext(map);
        }
    }
}
