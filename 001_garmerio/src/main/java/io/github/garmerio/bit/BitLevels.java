/*
 * Converts System.Logger levels into BitHealth values and JUL levels, and checks that a level can
 * actually be emitted.
 */
package io.github.garmerio.bit;

import java.util.Objects;
import java.util.logging.Level;

/** Shared severity mapping for BIT detail levels and finding severities. */
public final class BitLevels {
    private BitLevels() {
    }

    /** Rejects wildcard and disabled levels where a concrete output is required. */
    public static System.Logger.Level requireConcrete(System.Logger.Level level, String field) {
        Objects.requireNonNull(level, field + " must not be null");
        // ALL and OFF are thresholds, not message severities, so they are rejected.
        if (level == System.Logger.Level.ALL || level == System.Logger.Level.OFF) {
            throw new IllegalArgumentException(field + " must be TRACE, DEBUG, INFO, WARNING or ERROR: " + level);
        }
        return level;
    }

    /** Maps a report or finding severity into a coarse health value. */
    public static BitHealth health(System.Logger.Level level) {
        // Compares numeric severities, so WARNING maps to DEGRADED and ERROR to FAILED, while
        // TRACE, DEBUG and INFO stay HEALTHY. A null level throws.
        if (level.getSeverity() >= System.Logger.Level.ERROR.getSeverity()) return BitHealth.FAILED;
        if (level.getSeverity() >= System.Logger.Level.WARNING.getSeverity()) return BitHealth.DEGRADED;
        return BitHealth.HEALTHY;
    }

    /** Converts to JUL only at the adapter boundary. */
    public static Level toJul(System.Logger.Level level) {
        return switch (requireConcrete(level, "level")) {
            case ERROR -> Level.SEVERE;
            case WARNING -> Level.WARNING;
            case INFO -> Level.INFO;
            case DEBUG -> Level.FINE;
            // After requireConcrete, only TRACE can reach this branch.
            default -> Level.FINER;
        };
    }
}
