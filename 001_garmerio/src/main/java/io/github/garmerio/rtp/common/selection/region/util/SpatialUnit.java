/*
 * Length units of config distances, each with its size in blocks and the suffixes a value may
 * carry ("100b", "8c").
 */
package io.github.garmerio.rtp.common.selection.region.util;

import java.util.List;
import java.util.Locale;

public enum SpatialUnit {
    BLOCK(1, "b", "block", "blocks"),
    CHUNK(16, "c", "chunk", "chunks");

    /** Size of one unit in blocks. */
    public final double blocks;
    private final List<String> suffixes;

    SpatialUnit(double blocks, String... suffixes) {
        this.blocks = blocks;
        this.suffixes = List.of(suffixes);
    }

    /** The unit a suffix names (any case), or null. */
    public static SpatialUnit ofSuffix(String suffix) {
        String key = suffix.toLowerCase(Locale.ROOT);
        for (SpatialUnit unit : values()) if (unit.suffixes.contains(key)) return unit;
        return null;
    }
}
