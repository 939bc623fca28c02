/*
 * Time units of config durations, each with its length in milliseconds and the suffixes a value
 * may carry ("500ms", "20t", "5s", "1m", "2h", "1d").
 */
package io.github.garmerio.rtp.common.selection.region.util;

import java.util.List;
import java.util.Locale;

public enum TemporalUnit {
    MILLISECOND(1, "ms", "milli", "millis", "millisecond", "milliseconds"),
    TICK(50, "t", "tick", "ticks"),
    SECOND(1_000, "s", "sec", "secs", "second", "seconds"),
    MINUTE(60_000, "m", "min", "mins", "minute", "minutes"),
    HOUR(3_600_000, "h", "hr", "hour", "hours"),
    DAY(86_400_000, "d", "day", "days");

    /** Length of one unit in milliseconds. */
    public final double millis;
    private final List<String> suffixes;

    TemporalUnit(double millis, String... suffixes) {
        this.millis = millis;
        this.suffixes = List.of(suffixes);
    }

    /** The unit a suffix names (any case), or null. */
    public static TemporalUnit ofSuffix(String suffix) {
        String key = suffix.toLowerCase(Locale.ROOT);
        for (TemporalUnit unit : values()) if (unit.suffixes.contains(key)) return unit;
        return null;
    }
}
