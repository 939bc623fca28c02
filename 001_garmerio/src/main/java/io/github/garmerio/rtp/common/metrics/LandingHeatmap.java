/*
 * Where real players landed: counts per region and chunk (16 x 16 block cell), kept in memory for
 * the map views. Synthetic players never reach it (they go to the BIT teleport log).
 */
package io.github.garmerio.rtp.common.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public final class LandingHeatmap {
    private static final Map<String, Map<Long, LongAdder>> COUNTS = new ConcurrentHashMap<>();

    private LandingHeatmap() {
    }

    public static void record(String region, int x, int z) {
        long cell = ((x >> 4) & 0xFFFFFFFFL) | ((long) (z >> 4) << 32);
        COUNTS.computeIfAbsent(region, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(cell, k -> new LongAdder())
                .increment();
    }
}
