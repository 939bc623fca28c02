/*
 * Tells whether the heap is under pressure: the tenured pool, measured after its last collection,
 * holds more than maxHeapPercent (advanced/performance.yml, 85 by default) of its maximum.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.metrics.HeapSampler;

public final class HeapPressureMonitor {
    static final double DEFAULT_MAX_HEAP_PERCENT = 85.0;

    private HeapPressureMonitor() {
    }

    public static boolean underPressure() {
        long used = HeapSampler.postGcTenuredUsedBytes();
        long max = HeapSampler.tenuredMaxBytes();
        if (used <= 0 || max <= 0) return false;
        ConfigParser<PerformanceKeys> performance = ActiveConfigs.get() == null ? null
                : ActiveConfigs.get().getParser(PerformanceKeys.class);
        double limit = performance == null ? DEFAULT_MAX_HEAP_PERCENT
                : performance.getNumber(PerformanceKeys.maxHeapPercent, DEFAULT_MAX_HEAP_PERCENT).doubleValue();
        return used * 100.0 / max > limit;
    }
}
