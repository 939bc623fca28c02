/*
 * Holds BuiltInTestable components keyed by trimmed id in a concurrent map. It runs their PBIT,
 * folds the outcomes into a BitReport, and aggregates their health. runPbit sorts by id, so the
 * same set of components always yields findings in the same order. Every failure, thrown error or
 * null answer from a component becomes a finding or a FAILED health rather than propagating.
 * register keeps the first component for an id.
 */
package io.github.garmerio.bit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Concurrent registry of PBIT components ordered for deterministic reports. */
public final class BitRegistry {
    private final Map<String, BuiltInTestable> components = new ConcurrentHashMap<>();

    /** Registers a component under a stable nonblank id. */
    public boolean register(String id, BuiltInTestable component) {
        String key = Objects.requireNonNull(id, "id must not be null").trim();
        if (key.isEmpty()) throw new IllegalArgumentException("id must not be blank");
        // putIfAbsent returns null only when the id was free, so a duplicate id returns false and
        // leaves the earlier component in place.
        return components.putIfAbsent(key, Objects.requireNonNull(component, "component must not be null")) == null;
    }

    /** Removes a component id, returning whether it existed. */
    public boolean unregister(String id) {
        // The null guard is needed because ConcurrentHashMap.remove throws on a null key.
        return id != null && components.remove(id.trim()) != null;
    }

    /** Executes PBIT in id order and converts findings into an immutable report. */
    public BitReport runPbit() {
        List<BitFinding> findings = new ArrayList<>();
        // Sorting by key fixes the report order regardless of hash-map iteration order; for
        // example, ids "b" and "a" always report "a" first.
        components.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
            .forEach(entry -> runOne(entry.getKey(), entry.getValue(), findings));
        return BitReport.of(findings);
    }

    /** Aggregates component health, treating throwing or invalid components as failed. */
    public BitHealth getHealthStatus() {
        // Returns FAILED at the first failing, null or throwing component. Otherwise it returns
        // DEGRADED if any component degraded, else HEALTHY, which is also the result for an empty
        // registry.
        BitHealth aggregate = BitHealth.HEALTHY;
        for (Map.Entry<String, BuiltInTestable> entry : components.entrySet()) {
            try {
                BitHealth health = entry.getValue().getHealthStatus();
                if (health == null) return BitHealth.FAILED;
                if (health == BitHealth.FAILED) return BitHealth.FAILED;
                if (health == BitHealth.DEGRADED) aggregate = BitHealth.DEGRADED;
            } catch (Throwable failure) {
                return BitHealth.FAILED;
            }
        }
        return aggregate;
    }

    private static void runOne(String id, BuiltInTestable component, List<BitFinding> findings) {
        try {
            // A null result raises an exception that the catch turns into a PBIT_THROWN finding.
            PbitResult result = Objects.requireNonNull(component.executePbit(), "PBIT result must not be null");
            if (!result.passed()) {
                String message = result.diagnosticMessage();
                // Appends the error's message to the diagnostic, or uses it alone when the
                // diagnostic is blank; for example, "db down" plus "timeout" gives "db down:
                // timeout".
                if (result.error() != null && result.error().getMessage() != null) {
                    message = message.isBlank() ? result.error().getMessage() : message + ": "
                        + result.error().getMessage();
                }
                findings.add(BitFinding.of(BitCodes.PBIT_FAILED, id, "",
                    message, "passed", ""));
            }
            // Health is read only after PBIT and reported only when PBIT passed, so a failed PBIT
            // yields a single PBIT_FAILED finding.
            BitHealth health = Objects.requireNonNull(component.getHealthStatus(), "health must not be null");
            if (health == BitHealth.FAILED && result.passed()) {
                findings.add(BitFinding.of(BitCodes.HEALTH_FAILED, id, "",
                    "Component reports failed health", "HEALTHY or DEGRADED", ""));
            } else if (health == BitHealth.DEGRADED && result.passed()) {
                findings.add(BitFinding.of(BitCodes.HEALTH_DEGRADED, id, "",
                    "Component reports degraded health", "HEALTHY", ""));
            }
        } catch (Throwable failure) {
            // Exceptions without a message are identified by their class name.
            String message = failure.getMessage() == null ? failure.getClass().getName() : failure.getMessage();
            findings.add(BitFinding.of(BitCodes.PBIT_THROWN, id, "", message, "non-throwing PBIT", ""));
        }
    }
}
