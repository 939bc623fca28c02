/*
 * Couples a component with its BitReport plus the run's duration and completion time in
 * milliseconds, both required to be nonnegative, and renders them as one JSON object.
 */
package io.github.garmerio.bit;

import java.util.Objects;

/** Timed, immutable component execution result. */
public record BitResult(BitComponent component,
                        BitReport report,
                        long durationMillis,
                        long completedAtMillis) {
    /** Validates completed execution metadata. */
    public BitResult {
        Objects.requireNonNull(component, "component must not be null");
        Objects.requireNonNull(report, "report must not be null");
        if (durationMillis < 0L) throw new IllegalArgumentException("durationMillis must not be negative");
        if (completedAtMillis < 0L) throw new IllegalArgumentException("completedAtMillis must not be negative");
    }

    /** Renders the component metadata and schema-versioned report as JSON. */
    public String toJson() {
        // Id and subsystem are escaped, while tier and side effect are written as enum names. The
        // status is always COMPLETED, and the report is nested in full via BitReport.toJson.
        return "{\"component\":\"" + BitJson.escape(component.id()) + "\""
                + ",\"subsystem\":\"" + BitJson.escape(component.subsystem()) + "\""
                + ",\"tier\":\"" + component.tier().name() + "\""
                + ",\"sideEffect\":\"" + component.sideEffect().name() + "\""
                + ",\"status\":\"COMPLETED\""
                + ",\"durationMillis\":" + durationMillis
                + ",\"completedAtMillis\":" + completedAtMillis
                + ",\"report\":" + report.toJson() + "}";
    }
}
