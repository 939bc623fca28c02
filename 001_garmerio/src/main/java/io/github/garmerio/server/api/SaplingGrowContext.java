/*
 * A sapling (or other growable) about to grow. Subscribers may cancel the growth.
 */
package io.github.garmerio.server.api;

/**
 * Context for a sapling-grow hook. {@link #cancel()} stops the growth;
 * a cancel is visible to later handlers and to the caller.
 */
public final class SaplingGrowContext {

    private boolean cancelled;

    public SaplingGrowContext(String worldName, int x, int y, int z, String blockKey, String biomeKey, boolean onLiquid) {
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
