/*
 * Reads a config distance: a number in the caller's unit ("128") or a number with a unit
 * ("100b", "8 chunks"). Anything else gives null.
 */
package io.github.garmerio.rtp.common.selection.region.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DistanceParser {
    private static final Pattern DISTANCE = Pattern.compile("([-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?)\\s*([a-zA-Z]*)");

    private DistanceParser() {
    }

    /** A parsed distance: {@code amount} of {@code unit}. */
    public record ParsedDistance(double amount, SpatialUnit unit) {
        public double toBlocks() {
            return amount * unit.blocks;
        }
    }

    /** The distance written in {@code text}, a bare number taking {@code bareUnit}; null when invalid. */
    public static ParsedDistance parse(String text, SpatialUnit bareUnit) {
        if (text == null) return null;
        Matcher matcher = DISTANCE.matcher(text.strip());
        if (!matcher.matches()) return null;
        SpatialUnit unit = matcher.group(2).isEmpty() ? bareUnit : SpatialUnit.ofSuffix(matcher.group(2));
        return unit == null ? null : new ParsedDistance(Double.parseDouble(matcher.group(1)), unit);
    }
}
