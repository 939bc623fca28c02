/*
 * Biomes of one section: a 4x4x4 grid of cells, each covering 4x4x4 blocks, stored as a palette
 * and an index array packed at ceil(log2(palette size)) bits per cell (no array for one entry).
 */
package io.github.garmerio.anvil;

import java.util.List;

/**
 * Biome palette of one section; {@code data} may be null for a single-entry palette.
 */
public record BiomePaletteSection(int sectionY, List<String> palette, long[] data) {

    /**
     * Biome at section-local block coordinates (only the low 4 bits of each are used); null when
     * the array is missing or points past the palette.
     */
    public String biomeAt(int x, int y, int z) {
        if (palette == null || palette.isEmpty()) return null;
        if (palette.size() == 1) return palette.get(0);
        int bits = 32 - Integer.numberOfLeadingZeros(palette.size() - 1);
        int perLong = 64 / bits;
        if (data == null || data.length < (64 + perLong - 1) / perLong) return null;
        int cell = (((y & 15) >> 2) << 4) | (((z & 15) >> 2) << 2) | ((x & 15) >> 2);
        int idx = PaletteSection.unpack(data, bits, cell);
        return idx < palette.size() ? palette.get(idx) : null;
    }
}
