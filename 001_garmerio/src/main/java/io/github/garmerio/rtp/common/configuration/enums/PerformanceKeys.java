/*
 * Keys of advanced/performance.yml; each constant's name is the key as written in the file.
 */
package io.github.garmerio.rtp.common.configuration.enums;

public enum PerformanceKeys {
    version,
    minTPS,
    maxMSPT,
    maxHeapPercent,
    viewDistanceSelect,
    syncAllottedTime,
    asyncAllottedTime,
    period,
    autoTune,
    loginCacheEnabled,
    loginCacheCap,
    onEventParsing
}
