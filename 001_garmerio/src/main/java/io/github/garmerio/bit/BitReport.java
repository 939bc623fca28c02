/*
 * Represents a PBIT run as a schema number, an aggregate health and an immutable list of findings.
 * of() derives health from the findings and stamps the current schema, while the canonical
 * constructor accepts any health the caller gives. toJson renders every finding, with its
 * namespace and text fields escaped through BitJson.
 */
package io.github.garmerio.bit;

import java.util.List;
import java.util.Objects;

/** Immutable, versioned PBIT report with computed aggregate health. */
public record BitReport(int schema, BitHealth health, List<BitFinding> findings) {
    /** Current JSON schema version. */
    public static final int CURRENT_SCHEMA = 1;

    /** Validates schema/health and freezes the finding list. */
    public BitReport {
        if (schema < 1) throw new IllegalArgumentException("schema must be positive");
        Objects.requireNonNull(health, "health must not be null");
        // List.copyOf makes the list immutable and independent of the caller's list; a null list
        // becomes empty, and null elements throw.
        findings = findings == null ? List.of() : List.copyOf(findings);
    }

    /** Builds a current-schema report and derives health from worst finding severity. */
    public static BitReport of(List<BitFinding> findings) {
        // Copied first so that the health scan and the stored list see the same elements.
        List<BitFinding> copy = findings == null ? List.of() : List.copyOf(findings);
        BitHealth health = BitHealth.HEALTHY;
        for (BitFinding finding : copy) {
            BitHealth candidate = BitLevels.health(finding.severity());
            // Relies on the declaration order HEALTHY, DEGRADED, FAILED. For example, an INFO and
            // a WARNING finding give DEGRADED, and no findings give HEALTHY.
            if (candidate.ordinal() > health.ordinal()) health = candidate;
        }
        return new BitReport(CURRENT_SCHEMA, health, copy);
    }

    /** Renders a compact, schema-versioned JSON object. */
    public String toJson() {
        StringBuilder json = new StringBuilder();
        json.append("{\"schema\":").append(schema)
                .append(",\"health\":\"").append(health.name()).append("\"")
                .append(",\"findings\":[");
        for (int i = 0; i < findings.size(); i++) {
            // The comma goes before every element but the first.
            if (i > 0) json.append(',');
            BitFinding finding = findings.get(i);
            json.append("{\"severity\":\"").append(finding.severity().name()).append("\"")
                    .append(",\"id\":").append(finding.codeId())
                    .append(",\"ns\":\"").append(escape(finding.namespace())).append("\"")
                    .append(",\"code\":\"").append(escape(finding.code())).append("\"")
                    .append(",\"source\":\"").append(escape(finding.source())).append("\"")
                    .append(",\"path\":\"").append(escape(finding.path())).append("\"")
                    .append(",\"message\":\"").append(escape(finding.message())).append("\"")
                    .append(",\"expected\":\"").append(escape(finding.expected())).append("\"")
                    .append(",\"suggestion\":\"").append(escape(finding.suggestion())).append("\"}");
        }
        return json.append("]}").toString();
    }

    private static String escape(String value) {
        return BitJson.escape(value);
    }
}
