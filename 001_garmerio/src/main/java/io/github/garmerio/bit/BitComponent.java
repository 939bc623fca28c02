/*
 * An immutable description of one BIT check that is normalized and validated as it is built. The
 * id is trimmed, lowercased and must not be blank; the subsystem defaults to empty; the timeout
 * must be at least one millisecond.
 */
package io.github.garmerio.bit;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;

/** One independently callable BIT check. */
public record BitComponent(String id, String subsystem, BitTier tier, BitSideEffect sideEffect,
        long timeoutMillis, Callable<BitReport> check) {
    public BitComponent {
        id = required(id, "id").toLowerCase(Locale.ROOT);
        // A null subsystem becomes "", so callers never have to check it for null.
        subsystem = subsystem == null ? "" : subsystem.trim().toLowerCase(Locale.ROOT);
        Objects.requireNonNull(tier, "tier must not be null");
        Objects.requireNonNull(sideEffect, "sideEffect must not be null");
        if (timeoutMillis < 1) throw new IllegalArgumentException("timeoutMillis must be positive");
        Objects.requireNonNull(check, "check must not be null");
    }
    /**
     * Goes back through the validating constructor, which leaves the already-normalized fields
     * unchanged.
     */
    public BitComponent withCheck(Callable<BitReport> replacement) { return new BitComponent(id, subsystem, tier, sideEffect, timeoutMillis, replacement); }
    private static String required(String value, String field) { String result = value == null ? "" : value.trim(); if (result.isEmpty()) throw new IllegalArgumentException(field + " must not be blank"); return result; }
}
