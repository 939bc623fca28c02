/*
 * Result of a windowed column read: the block sections overlapping [minY, maxY], their biome
 * sections and the surface Y taken from the heightmap (Integer.MIN_VALUE when unknown).
 */
package io.github.garmerio.anvil;

import java.util.List;

/**
 * Sections of one chunk column limited to a Y window.
 */
public record ColumnProbe(int minY, int maxY, int topY, List<PaletteSection> sections,
                          List<BiomePaletteSection> biomes) {

    /** Block id at chunk-local x, z and world y, or null outside the decoded sections. */
    public String blockIdAt(int x, int y, int z) {
        int sy = Math.floorDiv(y, 16);
        for (PaletteSection s : sections) {
            if (s.sectionY() == sy) return s.blockIdAt(x, y, z);
        }
        return null;
    }
}
