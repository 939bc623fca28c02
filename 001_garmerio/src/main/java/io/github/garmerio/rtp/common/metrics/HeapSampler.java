/*
 * Reads the old-generation (tenured) heap pool through JMX: how much of it the last collection left
 * in use, and its maximum size. Live usage swings with allocation, while the post-collection figure
 * shows what the heap really keeps. Collectors without a separate old pool (e.g. ZGC) report their
 * single heap pool.
 */
package io.github.garmerio.rtp.common.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.Locale;

/** Tenured heap readings. */
public final class HeapSampler {

    private static final MemoryPoolMXBean TENURED = findTenuredPool();

    private HeapSampler() {
    }

    private static MemoryPoolMXBean findTenuredPool() {
        MemoryPoolMXBean fallback = null;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP || !pool.isCollectionUsageThresholdSupported()) continue;
            String name = pool.getName().toLowerCase(Locale.ROOT);
            if (name.contains("old") || name.contains("tenured")) return pool;
            fallback = pool;
        }
        return fallback;
    }

    /** Bytes in use right after the last collection of the tenured pool; 0 before any collection. */
    public static long postGcTenuredUsedBytes() {
        if (TENURED == null) return 0L;
        MemoryUsage usage = TENURED.getCollectionUsage();
        return usage == null ? 0L : usage.getUsed();
    }

    /** Maximum size of the tenured pool, or -1 when it has no limit or no pool is found. */
    public static long tenuredMaxBytes() {
        if (TENURED == null) return -1L;
        return TENURED.getUsage().getMax();
    }
}
