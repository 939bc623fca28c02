/*
 * Everything a gate can test, captured for one participant at one moment of a session: how long
 * the session has run and may still run, that player's boundary violations and whether they are
 * inside the boundary, their horizontal distance from the session centre, their position and the
 * height they started at (null when unknown), the size of the wave queue the session came from
 * (null when it did not come from one), and the number of participants.
 */
package io.github.garmerio.rtp.api.action;

import java.util.UUID;

public record ActionGateContext(UUID sessionId, String actionId, UUID playerId,
                                long elapsedSeconds, long durationSeconds, int violations,
                                boolean insideBoundary, double distance, String worldName,
                                Double x, Double y, Double z, Double anchorY, Integer queueSize,
                                int playerCount, ActionContext context) {

    /** Seconds left before the session expires, or null when it has no time limit. */
    public Long remainingSeconds() {
        return durationSeconds > 0 ? Math.max(0L, durationSeconds - elapsedSeconds) : null;
    }

    /** Height gained since the start position, or null when either height is unknown. */
    public Double elevationDelta() {
        return y == null || anchorY == null ? null : y - anchorY;
    }
}
