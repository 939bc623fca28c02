/*
 * Leaves about to decay at a position. Subscribers may cancel it; the leaves then stay.
 */
package io.github.garmerio.server.api;

/**
 * Context for a leaves-decay hook. {@link #cancel()} keeps the leaves;
 * a cancel is visible to later handlers and to the caller.
 */
public final class LeavesDecayContext {

    private boolean cancelled;

    public LeavesDecayContext(String worldName, int x, int y, int z, String blockKey, String biomeKey) {
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
