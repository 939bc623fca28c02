/*
 * One region's immediate-load governor state at one moment, as shown on a dashboard row.
 */
package io.github.garmerio.rtp.common.selection.region;

public record ImmediateGovernorRow(
        String region,
        String mode,
        double pReject,
        double ewmaFileReadMs,
        double ewmaNativeLoadMs,
        double ewmaNativeSyncMs,
        double dedupThreshold,
        long bypassedAnvilReads,
        long prefilteredAnvilReads,
        int regionalInFlight,
        long throttledGenerations,
        int permitsAvailable) {
}
