/*
 * Holds one immutable coverage summary: component counts, per-side-effect counts, CBIT observation
 * counts and bytecode probe totals, both overall and per subsystem. The compact constructor
 * normalizes the provider id, rejects negative counts and replaces every map with an unmodifiable
 * copy. As a result, the accessors and derived methods never see null maps or negative values. A
 * provider id of "off" means coverage was disabled; off() produces it, and isEnabled() and
 * summary() test for it. The ratios, summary() and toJson() read only these validated fields.
 */
package io.github.garmerio.bit;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Read-only BIT coverage summary. */
public record BitCoverageSnapshot(String providerId,
                                  int executedComponents,
                                  int registeredComponents,
                                  Map<BitSideEffect, Integer> executedBySideEffect,
                                  Map<BitSideEffect, Integer> registeredBySideEffect,
                                  int observedCbitComponents,
                                  int registeredCbitComponents,
                                  boolean bytecodeAgentPresent,
                                  long hitProbes,
                                  long totalProbes,
                                  Map<String, ProbeRatio> subsystemProbes) {
    /** Validates and defensively copies coverage counts. */
    public BitCoverageSnapshot {
        // Null or blank ids collapse to "off". Other ids are trimmed and lowercased with
        // Locale.ROOT, so the result does not depend on the default locale; for example, " Agent "
        // becomes "agent".
        providerId = providerId == null || providerId.isBlank()
                ? "off" : providerId.trim().toLowerCase(Locale.ROOT);
        if (executedComponents < 0) {
            throw new IllegalArgumentException("executedComponents must not be negative");
        }
        if (registeredComponents < 0) {
            throw new IllegalArgumentException("registeredComponents must not be negative");
        }
        // Both side-effect maps always end up holding every BitSideEffect constant, with 0 for any
        // constant the caller left out.
        executedBySideEffect = normalizeSideEffects(executedBySideEffect);
        registeredBySideEffect = normalizeSideEffects(registeredBySideEffect);
        if (observedCbitComponents < 0) {
            throw new IllegalArgumentException("observedCbitComponents must not be negative");
        }
        if (registeredCbitComponents < 0) {
            throw new IllegalArgumentException("registeredCbitComponents must not be negative");
        }
        if (hitProbes < 0L) {
            throw new IllegalArgumentException("hitProbes must not be negative");
        }
        if (totalProbes < 0L) {
            throw new IllegalArgumentException("totalProbes must not be negative");
        }
        // The copy keeps the caller's iteration order, which toJson() reproduces; a null map
        // becomes an empty one.
        subsystemProbes = subsystemProbes == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(subsystemProbes));
    }

    /** Returns the empty coverage-off snapshot. */
    public static BitCoverageSnapshot off() {
        // All counts are zero and no agent is present, so isEnabled() is false and summary()
        // prints only coverage=off.
        return new BitCoverageSnapshot("off", 0, 0, Map.of(), Map.of(), 0, 0, false, 0L, 0L, Map.of());
    }

    /** Returns whether a concrete coverage provider participated in execution. */
    public boolean isEnabled() {
        // The check ignores case, so any spelling of off counts as disabled, even though the
        // constructor already lowercases the id.
        return !"off".equalsIgnoreCase(providerId);
    }

    /** Returns registered CBIT components with no observed success/failure. */
    public int unobservedCbitComponents() {
        // Observed is not checked against registered, so the difference is clamped at zero: 4
        // registered and 6 observed gives 0, not -2.
        return Math.max(0, registeredCbitComponents - observedCbitComponents);
    }

    /** Returns component coverage as a nonnegative fraction. */
    public double componentRatio() {
        // A zero denominator yields 0.0 rather than NaN. Executed is not compared with registered,
        // so the value is not capped at 1; for example, 6 of 4 gives 1.5.
        return registeredComponents <= 0 ? 0.0 : (double) executedComponents / registeredComponents;
    }

    /** Returns CBIT component coverage as a nonnegative fraction. */
    public double cbitRatio() {
        return registeredCbitComponents <= 0 ? 0.0 : (double) observedCbitComponents / registeredCbitComponents;
    }

    /** Returns bytecode-probe coverage as a nonnegative fraction. */
    public double probeRatio() {
        // Zero total probes gives 0.0; otherwise the value is a plain division, e.g. 50 of 200 hit
        // gives 0.25.
        return totalProbes <= 0L ? 0.0 : (double) hitProbes / totalProbes;
    }

    /** Returns a compact human summary suitable for one log line. */
    public String summary() {
        // Disabled snapshots print only this fixed token, whatever their counts.
        if (!isEnabled()) return "coverage=off";
        StringBuilder sb = new StringBuilder();
        // With provider "agent", 3 of 5 components and 2 of 4 CBIT components, this yields
        // "coverage=agent components=3/5 cbit=2/4 (observed=2,unobserved=2)".
        sb.append("coverage=").append(providerId)
                .append(" components=").append(executedComponents).append('/').append(registeredComponents)
                .append(" cbit=").append(observedCbitComponents).append('/')
                .append(registeredCbitComponents)
                .append(" (observed=").append(observedCbitComponents)
                .append(",unobserved=").append(unobservedCbitComponents()).append(')');
        // Probe figures appear when an agent was attached or any probe was counted. For example,
        // 50 of 200 appends " probes=50/200 (25.0%)", and Locale.ROOT keeps the dot as the decimal
        // separator.
        if (bytecodeAgentPresent || totalProbes > 0L) {
            sb.append(String.format(Locale.ROOT, " probes=%d/%d (%.1f%%)",
                    hitProbes, totalProbes, probeRatio() * 100.0));
        }
        return sb.toString();
    }

    /** Renders the snapshot as JSON. */
    public String toJson() {
        StringBuilder json = new StringBuilder();
        // Numbers and the boolean are written unquoted. Only the provider id and subsystem keys
        // are strings, and they pass through BitJson.escape.
        json.append("{\"providerId\":\"").append(BitJson.escape(providerId)).append("\"")
                .append(",\"executedComponents\":").append(executedComponents)
                .append(",\"registeredComponents\":").append(registeredComponents)
                .append(",\"observedCbitComponents\":").append(observedCbitComponents)
                .append(",\"registeredCbitComponents\":").append(registeredCbitComponents)
                .append(",\"bytecodeAgentPresent\":").append(bytecodeAgentPresent)
                .append(",\"hitProbes\":").append(hitProbes)
                .append(",\"totalProbes\":").append(totalProbes)
                .append(",\"subsystemProbes\":{");
        int idx = 0;
        for (Map.Entry<String, ProbeRatio> entry : subsystemProbes.entrySet()) {
            // The comma goes before every entry but the first, so the object stays valid for zero
            // or one entries.
            if (idx++ > 0) json.append(',');
            ProbeRatio ratio = entry.getValue();
            json.append('"').append(BitJson.escape(entry.getKey())).append("\":{")
                    .append("\"hitProbes\":").append(ratio.hitProbes())
                    .append(",\"totalProbes\":").append(ratio.totalProbes())
                    .append(",\"loadedClasses\":").append(ratio.loadedClasses())
                    .append('}');
        }
        // Closes both the subsystemProbes object and the outer object.
        return json.append("}}").toString();
    }

    private static Map<BitSideEffect, Integer> normalizeSideEffects(Map<BitSideEffect, Integer> raw) {
        // Builds in an EnumMap so the copy is ordered by enum declaration. The zeros are filled in
        // first, so absent keys read as 0 and get() never returns null for a constant.
        EnumMap<BitSideEffect, Integer> normalized = new EnumMap<>(BitSideEffect.class);
        for (BitSideEffect sideEffect : BitSideEffect.values()) normalized.put(sideEffect, 0);
        if (raw != null) {
            for (Map.Entry<BitSideEffect, Integer> entry : raw.entrySet()) {
                BitSideEffect key = Objects.requireNonNull(entry.getKey(), "sideEffect key must not be null");
                // A null count is treated as 0 instead of failing.
                int value = entry.getValue() == null ? 0 : entry.getValue();
                if (value < 0) {
                    throw new IllegalArgumentException("sideEffect count must not be negative: " + key);
                }
                normalized.put(key, value);
            }
        }
        // Wraps a fresh copy in an unmodifiable view, so later changes to raw cannot show through.
        return Collections.unmodifiableMap(new LinkedHashMap<>(normalized));
    }

    /** Aggregate probe statistics for one subsystem. */
    public record ProbeRatio(long hitProbes, long totalProbes, int loadedClasses) {
        /**
         * Same nonnegative rules as the outer record; hit probes are not compared with total
         * probes.
         */
        public ProbeRatio {
            if (hitProbes < 0L) {
                throw new IllegalArgumentException("hitProbes must not be negative");
            }
            if (totalProbes < 0L) {
                throw new IllegalArgumentException("totalProbes must not be negative");
            }
            if (loadedClasses < 0) {
                throw new IllegalArgumentException("loadedClasses must not be negative");
            }
        }

        /** Returns this subsystem's nonnegative probe coverage fraction. */
        public double ratio() {
            // Zero total gives 0.0, avoiding division by zero.
            return totalProbes <= 0L ? 0.0 : (double) hitProbes / totalProbes;
        }
    }
}
