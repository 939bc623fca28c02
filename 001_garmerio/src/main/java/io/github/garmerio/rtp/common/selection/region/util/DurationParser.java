/*
 * Reads a config duration: a number in the caller's unit ("500"), a number with a unit ("5s",
 * "1.5 m") or several such parts ("1m30s"). Anything else gives null.
 */
package io.github.garmerio.rtp.common.selection.region.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    private static final Pattern PART = Pattern.compile("\\s*([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*([a-zA-Z]*)");

    private DurationParser() {
    }

    /** A parsed duration: {@code amount} of {@code unit}. */
    public record ParsedDuration(double amount, TemporalUnit unit) {
        public double toMillis() {
            return amount * unit.millis;
        }
    }

    /** The duration written in {@code text}, a bare number taking {@code bareUnit}; null when invalid. */
    public static ParsedDuration parse(String text, TemporalUnit bareUnit) {
        if (text == null || text.isBlank()) return null;
        Matcher part = PART.matcher(text.strip());
        double millis = 0;
        int parts = 0;
        TemporalUnit single = null;
        while (part.lookingAt()) {
            TemporalUnit unit = part.group(2).isEmpty() ? bareUnit : TemporalUnit.ofSuffix(part.group(2));
            if (unit == null || part.group(2).isEmpty() && part.end() < part.regionEnd()) return null;
            double amount = Double.parseDouble(part.group(1));
            millis += amount * unit.millis;
            single = unit;
            parts++;
            if (part.end() == part.regionEnd()) {
                return parts == 1 ? new ParsedDuration(amount, single) : new ParsedDuration(millis, TemporalUnit.MILLISECOND);
            }
            part.region(part.end(), part.regionEnd());
        }
        return null;
    }
}
