/*
 * Carries a single finding. Its severity must be a concrete System.Logger level and its code is
 * required. The descriptive text fields default to empty strings, so renderers such as
 * BitReport.toJson never meet null. The of factories take id, key and, unless overridden, severity
 * from a BitCode. The secondary constructor records an untyped finding with codeId 0.
 */
package io.github.garmerio.bit;

import java.util.Objects;

/** One BIT observation with a log-safe severity and optional remediation text. */
public record BitFinding(System.Logger.Level severity,
                         int codeId,
                         String code,
                         String source,
                         String path,
                         String message,
                         String expected,
                         String suggestion) {
    /** Validates and normalizes null text fields to empty strings. */
    public BitFinding {
        // ALL and OFF are refused here, so BitLevels.health and toJul always receive a real output
        // level.
        severity = BitLevels.requireConcrete(severity, "severity");
        if (codeId < 0) throw new IllegalArgumentException("codeId must not be negative");
        // The code is trimmed and must be nonblank; other text is kept exactly as given, apart
        // from null.
        code = required(code, "code");
        source = emptyIfNull(source);
        path = emptyIfNull(path);
        message = emptyIfNull(message);
        expected = emptyIfNull(expected);
        suggestion = emptyIfNull(suggestion);
    }

    /** Creates a finding without a typed code id. */
    public BitFinding(System.Logger.Level severity, String code, String source,
                      String path, String message, String expected, String suggestion) {
        this(severity, 0, code, source, path, message, expected, suggestion);
    }

    /** Returns the namespace of a typed code, or empty for untyped codes. */
    public String namespace() {
        // Id 0 marks an untyped code, so findings built by the secondary constructor always have
        // an empty namespace.
        if (codeId == 0) return "";
        int separator = code.indexOf('_');
        // The prefix before the first underscore is the namespace; for example, "net_timeout"
        // gives "net". No underscore (index -1) or a leading one (index 0) gives empty.
        return separator < 1 ? "" : code.substring(0, separator);
    }

    /** Creates a typed finding with the code's default severity and key. */
    public static BitFinding of(BitCode code, String source, String path,
                                String message, String expected, String suggestion) {
        Objects.requireNonNull(code, "code must not be null");
        // Delegates so that the typed path has one place that builds the finding.
        return of(code, code.defaultSeverity(), source, path, message, expected, suggestion);
    }

    /** Creates a typed finding with a caller-selected concrete severity. */
    public static BitFinding of(BitCode code, System.Logger.Level severity, String source,
                                String path, String message, String expected, String suggestion) {
        Objects.requireNonNull(code, "code must not be null");
        // The typed id and key both come from the BitCode, so they always stay paired.
        return new BitFinding(severity, code.id(), code.key(), source, path,
                message, expected, suggestion);
    }

    private static String required(String value, String field) {
        String result = emptyIfNull(value).trim();
        if (result.isEmpty()) throw new IllegalArgumentException(field + " must not be blank");
        return result;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
