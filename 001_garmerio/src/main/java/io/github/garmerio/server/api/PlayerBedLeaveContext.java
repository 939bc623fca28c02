/*
 * A player leaving a bed at a position, with the world's time of day. Subscribers may cancel it where the platform allows.
 */
package io.github.garmerio.server.api;

import java.util.UUID;

public final class PlayerBedLeaveContext {
    private final UUID playerId;
    private final String playerName;
    private final String worldName;
    private final int bedX;
    private final int bedY;
    private final int bedZ;
    private final long timeOfDay;
    private boolean cancelled;

    public PlayerBedLeaveContext(UUID playerId, String playerName, String worldName, int bedX, int bedY, int bedZ, long timeOfDay) {
        this.playerId = playerId;
        this.playerName = playerName == null ? "" : playerName;
        this.worldName = worldName;
        this.bedX = bedX;
        this.bedY = bedY;
        this.bedZ = bedZ;
        this.timeOfDay = timeOfDay;
    }

    public UUID playerId() { return playerId; }
    public String playerName() { return playerName; }
    public String worldName() { return worldName; }
    public int bedX() { return bedX; }
    public int bedY() { return bedY; }
    public int bedZ() { return bedZ; }
    public long timeOfDay() { return timeOfDay; }

    public void cancel() { this.cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
