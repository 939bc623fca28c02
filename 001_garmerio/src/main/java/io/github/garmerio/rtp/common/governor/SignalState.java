package io.github.garmerio.rtp.common.governor;

/**
 * Tracks how fresh the cached ComputeSignals reading is, from never sampled to fresh or stale.
 */
public enum SignalState {
    /** No {@link ComputeSignals} reading has been collected yet. */
    NEVER_SAMPLED,
    /** The cached reading is fresh. */
    FRESH,
    /** The cached reading is stale. */
    STALE
}
