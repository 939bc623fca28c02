/*
 * A block broken in a world, by a player (breakerId) or by nothing known (null). Subscribers may cancel it; the platform then keeps the block.
 */
package io.github.garmerio.server.api;

import java.util.UUID;

/**
 * Context for a block-break hook. {@link #cancel()} keeps the block;
 * handlers share the instance, so a cancel is visible to later handlers
 * and to the caller.
 */
public final class BlockBreakContext {

    private final UUID breakerId;
    private final String worldName;
    private final int x;
    private final int y;
    private final int z;
    private final String blockKey;
    private boolean cancelled;

    public BlockBreakContext(UUID breakerId, String worldName, int x, int y, int z, String blockKey, String biomeKey) {
        this.breakerId = breakerId;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        this.blockKey = blockKey == null ? "" : blockKey;
    }

    public UUID breakerId() {
        return breakerId;
    }

    public String worldName() {
        return worldName;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public String blockKey() {
        return blockKey;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
