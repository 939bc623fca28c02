/*
 * One 16x16x16 block section as stored in a chunk: the section Y, the palette of block ids and the
 * packed index array. Indices use the post-1.16 packing, where entries never span two longs and
 * each takes max(4, ceil(log2(palette size))) bits; a one-entry palette needs no array.
 */
package io.github.garmerio.anvil;

import java.util.List;

/**
 * Block palette of one section; {@code data} may be null for a single-entry palette.
 */
public record PaletteSection(int sectionY, List<String> palette, long[] data) {

    /** Bits per block index for a palette of the given size. */
    static int blockBits(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
    }

    /** Reads entry index from longs packed at bits per entry without spanning longs. */
    static int unpack(long[] data, int bits, int index) {
        int perLong = 64 / bits;
        long word = data[index / perLong];
        return (int) ((word >>> ((index % perLong) * bits)) & ((1L << bits) - 1));
    }

    /** True when a multi-entry palette lacks an index array of the length its bit width needs. */
    public boolean hasMalformedData() {
        if (palette == null || palette.size() <= 1) return false;
        int perLong = 64 / blockBits(palette.size());
        return data == null || data.length != (4096 + perLong - 1) / perLong;
    }

    /**
     * Block id at section-local x, z and any y (only y & 15 is used); null when the index points
     * past the palette or the array is malformed.
     */
    public String blockIdAt(int x, int y, int z) {
        if (palette == null || palette.isEmpty()) return null;
        if (palette.size() == 1) return palette.get(0);
        if (hasMalformedData()) return null;
        int idx = unpack(data, blockBits(palette.size()), ((y & 15) << 8) | ((z & 15) << 4) | (x & 15));
        return idx < palette.size() ? palette.get(idx) : null;
    }
}
