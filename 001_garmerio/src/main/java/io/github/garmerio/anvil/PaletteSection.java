/*
 * One 16x16x16 block section as stored in a chunk: the section Y, the palette of block ids and the
 * packed index array. Indices use the post-1.16 packing, where entries never span two longs and
 * each normally takes max(4, ceil(log2(palette size))) bits; a one-entry palette needs no array.
 */
package io.github.garmerio.anvil;

import java.util.List;

/**
 * Block palette of one section; {@code data} may be null for a single-entry palette.
 */
public record PaletteSection(int sectionY, List<String> palette, long[] data) {

    /**
     * Bits per block index: the vanilla width max(4, ceil(log2(size))) when the array has its
     * length, otherwise the width the array length implies for 4096 entries (for arrays packed at
     * a narrower width); -1 when no width fits the length and the palette.
     */
    static int blockBits(int paletteSize, int dataLength) {
        int vanilla = Math.max(4, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
        if (longsFor(vanilla) == dataLength) return vanilla;
        if (dataLength <= 0) return -1;
        int derived = 64 / ((4096 + dataLength - 1) / dataLength);
        return derived > 0 && longsFor(derived) == dataLength && (derived >= 31 || (1 << derived) >= paletteSize) ? derived : -1;
    }

    private static int longsFor(int bits) {
        int perLong = 64 / bits;
        return (4096 + perLong - 1) / perLong;
    }

    /** Reads entry index from longs packed at bits per entry without spanning longs. */
    static int unpack(long[] data, int bits, int index) {
        int perLong = 64 / bits;
        long word = data[index / perLong];
        return (int) ((word >>> ((index % perLong) * bits)) & ((1L << bits) - 1));
    }

    /** True when a multi-entry palette lacks an index array whose length fits a bit width. */
    public boolean hasMalformedData() {
        if (palette == null || palette.size() <= 1) return false;
        return data == null || blockBits(palette.size(), data.length) < 0;
    }

    /**
     * Block id at section-local x, z and any y (only y & 15 is used); null when the index points
     * past the palette or the array is malformed.
     */
    public String blockIdAt(int x, int y, int z) {
        if (palette == null || palette.isEmpty()) return null;
        if (palette.size() == 1) return palette.get(0);
        if (hasMalformedData()) return null;
        int idx = unpack(data, blockBits(palette.size(), data.length), ((y & 15) << 8) | ((z & 15) << 4) | (x & 15));
        return idx < palette.size() ? palette.get(idx) : null;
    }
}
