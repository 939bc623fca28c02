/*
 * Leaves about to decay at a position. Subscribers may cancel it; the leaves then stay.
 */
package io.github.garmerio.server.api;

public final class LeavesDecayContext {
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;
    private final String blockKey;
    private final String biomeKey;
    private boolean cancelled;

    public LeavesDecayContext(String worldName, int x, int y, int z, String blockKey, String biomeKey) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockKey = blockKey == null ? "" : blockKey;
        this.biomeKey = biomeKey == null ? "" : biomeKey;
    }

    public String worldName() { return worldName; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public String blockKey() { return blockKey; }
    public String biomeKey() { return biomeKey; }

    public void cancel() { this.cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
