/*
 * Reads the tenured (old generation) heap pool: the bytes still used after its last collection
 * and its maximum. When the collector names no tenured pool, the whole heap stands in: used after
 * collection is then unknown (0) and the maximum is the heap's.
 */
package io.github.garmerio.rtp.common.metrics;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

public final class HeapSampler {
    private HeapSampler() {
    }

    private static MemoryPoolMXBean tenured() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName();
            if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported()
                    && (name.contains("Old") || name.contains("Tenured"))) {
                return pool;
            }
        }
        return null;
    }

    /** Bytes of the tenured pool in use after its last collection; 0 when unknown. */
    public static long postGcTenuredUsedBytes() {
        MemoryPoolMXBean pool = tenured();
        MemoryUsage usage = pool == null ? null : pool.getCollectionUsage();
        return usage == null ? 0L : usage.getUsed();
    }

    /** Largest size of the tenured pool (the heap's when the pool has no limit or is unknown). */
    public static long tenuredMaxBytes() {
        MemoryPoolMXBean pool = tenured();
        long max = pool == null ? -1L : pool.getUsage().getMax();
        return max > 0 ? max : Runtime.getRuntime().maxMemory();
    }
}
