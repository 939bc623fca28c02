/*
 * The whole-server readings of a MetricsBinding taken at one moment, as plain public fields, so a
 * caller compares several values that belong together. The sentinels of the binding (NaN, 0 for
 * "unbacked") are kept as they are.
 */
package io.github.garmerio.metrics.api;

public final class MetricsSnapshot {
    public final double tps1m;
    public final double mspt;
    public final int playerCount;
    public final int softCap;

    private MetricsSnapshot(MetricsBinding b) {
        this.tps1m = b.tps1m();
        this.mspt = b.mspt();
        this.playerCount = b.playerCount();
        this.softCap = b.softCap();
    }

    /** Reads {@code binding} now; a null binding reads as {@link MetricsBinding#NOOP}. */
    public static MetricsSnapshot of(MetricsBinding binding) {
        return new MetricsSnapshot(binding == null ? MetricsBinding.NOOP : binding);
    }
}
