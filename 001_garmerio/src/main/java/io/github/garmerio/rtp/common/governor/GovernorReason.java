/*
 * Labels which constraint set each governed value in a snapshot, and displayName turns a constant
 * into lowercase words for display.
 */
package io.github.garmerio.rtp.common.governor;

import java.util.Locale;

/**
 * Names the dominant reason for a value in the current {@link ComputeBudget} snapshot.
 */
public enum GovernorReason {
    /** Operator-configured value is in effect. */
    CONFIGURED,
    /** Server CPU headroom limited the value. */
    CPU_HEADROOM,
    /** Observed async CPU cost limited the value. */
    ASYNC_CPU,
    /** Heap headroom limited the value. */
    HEAP_HEADROOM,
    /** No recent activity. */
    IDLE,
    /** Chunk latency limited the value. */
    CHUNK_LATENCY,
    /** Region overload limited the value. */
    REGION_OVERLOAD,
    /** The cached signal reading is stale. */
    STALE_SIGNAL,
    /** Backstop fallback. */
    BACKSTOP;

    public String displayName() {
        // Example: CPU_HEADROOM becomes "cpu headroom". Locale.ROOT keeps the lowercasing the same
        // whatever the server's default locale is.
        return name().toLowerCase(java.util.Locale.ROOT).replace('_', ' ');
    }
}
