/*
 * Counts pre-filter verdicts and two kinds of parser bail-out in static atomic counters, and keeps
 * the region and chunk of the latest bail-out of each kind. Callers report through record,
 * recordUnsupportedCompression and recordUnparseableSection. Readers poll the public counters and
 * the last-seen getters. resetBailouts clears only the bail-out side. All state is static and
 * shared, so every caller in the process writes to the same counters.
 */
package io.github.garmerio.anvil;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Atomic counters for the pre-filter verdict distribution and parser bail-out events,
 * plus the (region, chunk) pairs of the most recent bail-outs.
 */
public final class AnvilPrefilterMetrics {
    /**
     * The three verdict counters are not touched by resetBailouts, so they keep accumulating for
     * the life of the class.
     */
    public static final java.util.concurrent.atomic.AtomicLong accepts = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong rejects = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong unknowns = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong unsupportedCompressions = new java.util.concurrent.atomic.AtomicLong();
    public static final java.util.concurrent.atomic.AtomicLong unparseableSections = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Last-seen strings start empty, so an empty value means no bail-out of that kind since load
     * or the last reset.
     */
    private static volatile String lastUnsupportedCompressionRegion = "";
    private static volatile String lastUnsupportedCompressionChunk = "";
    private static volatile String lastUnsupportedCompressionDetail = "";

    private static volatile String lastUnparseableSectionRegion = "";
    private static volatile String lastUnparseableSectionChunk = "";
    private static volatile String lastUnparseableSectionReason = "";

    private AnvilPrefilterMetrics() {}

    public static void record(Verdict verdict) {
        // A null verdict is ignored rather than counted as UNKNOWN.
        if (verdict == null) return;
        switch (verdict) {
            case ACCEPT -> accepts.incrementAndGet();
            case REJECT -> rejects.incrementAndGet();
            case UNKNOWN -> unknowns.incrementAndGet();
        }
    }

    public static void recordUnsupportedCompression(Path regionPath, int cx, int cz, String detail) {
        unsupportedCompressions.incrementAndGet();
        // A null path is stored as "<unknown>" so readers never see null; the chunk becomes e.g.
        // "(3,-2)" for cx=3, cz=-2.
        lastUnsupportedCompressionRegion = regionPath == null ? "<unknown>" : regionPath.toString();
        lastUnsupportedCompressionChunk = "(" + cx + "," + cz + ")";
        // A null detail becomes the empty string, which is indistinguishable from no event.
        lastUnsupportedCompressionDetail = detail == null ? "" : detail;
    }

    public static void recordUnparseableSection(Path regionPath, int cx, int cz, String reason) {
        unparseableSections.incrementAndGet();
        lastUnparseableSectionRegion = regionPath == null ? "<unknown>" : regionPath.toString();
        lastUnparseableSectionChunk = "(" + cx + "," + cz + ")";
        lastUnparseableSectionReason = reason == null ? "" : reason;
    }

    public static String lastUnsupportedCompressionRegion() {
        return lastUnsupportedCompressionRegion;
    }

    public static String lastUnsupportedCompressionChunk() {
        return lastUnsupportedCompressionChunk;
    }

    public static String lastUnsupportedCompressionDetail() {
        return lastUnsupportedCompressionDetail;
    }

    public static String lastUnparseableSectionRegion() {
        return lastUnparseableSectionRegion;
    }

    public static String lastUnparseableSectionChunk() {
        return lastUnparseableSectionChunk;
    }

    public static String lastUnparseableSectionReason() {
        return lastUnparseableSectionReason;
    }

    /**
     * Zeroes both bail-out counters and blanks all six last-seen strings; accepts, rejects and
     * unknowns are left as they are.
     */
    public static void resetBailouts() {
        unsupportedCompressions.set(0);
        unparseableSections.set(0);
        lastUnsupportedCompressionRegion = "";
        lastUnsupportedCompressionChunk = "";
        lastUnsupportedCompressionDetail = "";
        lastUnparseableSectionRegion = "";
        lastUnparseableSectionChunk = "";
        lastUnparseableSectionReason = "";
    }
}
