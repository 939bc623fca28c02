/*
 * A player leaving a bed at a position. Subscribers may cancel it where the platform allows.
 */
package io.github.garmerio.server.api;

import java.util.UUID;

/**
 * Context for a bed-leave hook. Handlers share the instance, so a cancel
 * is visible to later handlers and to the caller.
 */
public final class PlayerBedLeaveContext {

    private final UUID playerId;
    private final String worldName;
    private final int bedX;
    private final int bedY;
    private final int bedZ;
    private boolean cancelled;

    public PlayerBedLeaveContext(UUID playerId, String playerName, String worldName, int bedX, int bedY, int bedZ, long timeOfDay) {
        this.playerId = playerId;
        this.worldName = worldName;
        this.bedX = bedX;
        this.bedY = bedY;
        this.bedZ = bedZ;
    }

    public UUID playerId() {
        return playerId;
    }

    public String worldName() {
        return worldName;
    }

    public int bedX() {
        return bedX;
    }

    public int bedY() {
        return bedY;
    }

    public int bedZ() {
        return bedZ;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
