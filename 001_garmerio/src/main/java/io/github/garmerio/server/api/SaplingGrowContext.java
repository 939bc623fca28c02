/*
 * A sapling (or other growable) about to grow; onLiquid tells whether it stands on a liquid. Subscribers may cancel the growth.
 */
package io.github.garmerio.server.api;

public final class SaplingGrowContext {
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;
    private final String blockKey;
    private final String biomeKey;
    private final boolean onLiquid;
    private boolean cancelled;

    public SaplingGrowContext(String worldName, int x, int y, int z, String blockKey, String biomeKey, boolean onLiquid) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockKey = blockKey == null ? "" : blockKey;
        this.biomeKey = biomeKey == null ? "" : biomeKey;
        this.onLiquid = onLiquid;
    }

    public String worldName() { return worldName; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public String blockKey() { return blockKey; }
    public String biomeKey() { return biomeKey; }
    public boolean onLiquid() { return onLiquid; }

    public void cancel() { this.cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
