/*
 * One region's reading on a region-ticking server: which region, its 1-minute TPS, how many tick
 * samples that figure rests on and how old the newest sample is. Plain public fields, read
 * directly by the health gate's warning detail.
 */
package io.github.garmerio.metrics.api;

public final class FoliaRegionSample {
    public final String regionId;
    public final double tps1m;
    public final int sampleCount;
    public final long ageMillis;

    public FoliaRegionSample(String regionId, double tps1m, int sampleCount, long ageMillis) {
        this.regionId = regionId;
        this.tps1m = tps1m;
        this.sampleCount = sampleCount;
        this.ageMillis = ageMillis;
    }
}
