/*
 * Builds a fixed-size two-dimensional count grid from mock teleport records. A first pass finds
 * the smallest and largest x and z over all records. A second pass scales each record's x onto a
 * column and its z onto a row, then increments that cell in a row-major array at index z * width +
 * x. The result is an immutable Bins record that copies its array on the way in and on the way
 * out, and compares, hashes and prints by array contents.
 */
package io.github.garmerio.rtp.common.mock;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Turns mock landing samples into a histogram over their bounding box.
 */
public final class BitLandingBins {
    /**
     * Caps the allocation at 1,048,576 long cells.
     */
    private static final int MAX_CELLS = 1_048_576;

    private BitLandingBins() {
    }

    public static Bins bin(List<MockTeleportRecord> records, int width, int height) {
        Objects.requireNonNull(records, "records");
        // The long cast keeps the product from wrapping, so 65536 by 65536 is rejected instead of
        // overflowing int.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_CELLS) {
            throw new IllegalArgumentException("bin dimensions must be positive and contain at most " + MAX_CELLS + " cells");
        }
        long[] counts = new long[width * height];
        // With no records the bounds are all zero and sampleCount is 0, so zero bounds here mean
        // no data rather than a real extent.
        if (records.isEmpty()) {
            return new Bins(width, height, counts, 0, 0, 0, 0, 0);
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (MockTeleportRecord record : records) {
            // A null record throws in this first pass, before any cell is counted.
            Objects.requireNonNull(record, "record");
            minX = Math.min(minX, record.x());
            maxX = Math.max(maxX, record.x());
            minZ = Math.min(minZ, record.z());
            maxZ = Math.max(maxZ, record.z());
        }

        for (MockTeleportRecord record : records) {
            int x = binCoordinate(record.x(), minX, maxX, width);
            int z = binCoordinate(record.z(), minZ, maxZ, height);
            counts[z * width + x]++;
        }
        // sampleCount equals records.size(), which always equals the sum of all cells.
        return new Bins(width, height, counts, minX, maxX, minZ, maxZ, records.size());
    }

    /** Scales a coordinate in [minimum, maximum] linearly onto [0, size - 1]. */
    private static int binCoordinate(int coordinate, int minimum, int maximum, int size) {
        // The span is computed in long because max minus min can exceed the int range, for example
        // Integer.MIN_VALUE to Integer.MAX_VALUE.
        long span = (long) maximum - minimum;
        // If every coordinate is equal or there is only one bin, everything goes to bin 0, which
        // also avoids dividing by zero.
        if (span == 0L || size == 1) return 0;
        // Integer division floors, so only the maximum reaches the last bin: with min 0, max 100
        // and size 10, 100 maps to 900/100 = 9 and 99 maps to 891/100 = 8. The product stays well
        // inside long.
        return (int) (((long) coordinate - minimum) * (size - 1) / span);
    }

    public record Bins(
            int width,
            int height,
            long[] counts,
            int minX,
            int maxX,
            int minZ,
            int maxZ,
            int sampleCount
    ) {
        public Bins {
            if (width <= 0 || height <= 0 || counts == null || counts.length != width * height) {
                throw new IllegalArgumentException("counts shall match positive bin dimensions");
            }
            if (sampleCount < 0) {
                throw new IllegalArgumentException("sampleCount shall not be negative");
            }
            // Copying here means later changes to the caller's array cannot alter the histogram.
            counts = counts.clone();
        }

        @Override
        public long[] counts() {
            // Each call returns a fresh copy; countAt reads a single cell without copying.
            return counts.clone();
        }

        public long countAt(int x, int z) {
            if (x < 0 || x >= width || z < 0 || z >= height) {
                throw new IndexOutOfBoundsException("Bin (" + x + ", " + z + ") outside " + width + "x" + height);
            }
            return counts[z * width + x];
        }

        public double[] values() {
            double[] out = new double[counts.length];
            for (int i = 0; i < counts.length; i++) out[i] = counts[i];
            return out;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Bins bins)) return false;
            // Record-generated equality would compare the array by reference, so the contents are
            // compared explicitly.
            return width == bins.width && height == bins.height && Arrays.equals(counts, bins.counts)
                    && minX == bins.minX && maxX == bins.maxX && minZ == bins.minZ && maxZ == bins.maxZ
                    && sampleCount == bins.sampleCount;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(width, height, minX, maxX, minZ, maxZ, sampleCount);
            // Hashes the array by content, to match equals.
            return 31 * result + Arrays.hashCode(counts);
        }

        @Override
        public String toString() {
            return "Bins[width=" + width + ", height=" + height + ", counts=" + Arrays.toString(counts)
                    + ", minX=" + minX + ", maxX=" + maxX + ", minZ=" + minZ + ", maxZ=" + maxZ
                    + ", sampleCount=" + sampleCount + "]";
        }
    }
}
