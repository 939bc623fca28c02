/*
 * Sends per-player world-border state through a chain of overloads. Each overload fills in
 * defaults and calls the next, ending at the eight-argument form, which does nothing unless
 * overridden. An implementation therefore only needs to override that form to handle every call.
 * damagePlayer and resetWorldBorder are separate hooks that do nothing by default.
 */
package io.github.garmerio.server.api;

import java.util.UUID;

/**
 * SPI for sending world-border state to individual players.
 */
public interface WorldBorderAccessor {
    
    /**
     * Send a static world border to the player.
     *
     * @param playerId  target player UUID
     * @param centerX   border center X
     * @param centerZ   border center Z
     * @param size      border diameter in blocks
     */
    default void sendWorldBorder(UUID playerId, double centerX, double centerZ, double size) {
        // A static border is sent as a transition with equal old and new sizes over 0 seconds; for
        // example, size 100 becomes (100, 100, 0).
        sendWorldBorder(playerId, centerX, centerZ, size, size, 0L);
    }
    
    /**
     * Send a shrinking/growing world border.
     *
     * @param playerId      target player UUID
     * @param centerX       border center X
     * @param centerZ       border center Z
     * @param oldSize       current border diameter in blocks
     * @param newSize       final border diameter in blocks
     * @param shrinkSeconds transition time in seconds
     */
    default void sendWorldBorder(UUID playerId, double centerX, double centerZ, double oldSize, double newSize, long shrinkSeconds) {
        // Damage amount and damage buffer both default to 0.0 before reaching the full form.
        sendWorldBorder(playerId, centerX, centerZ, oldSize, newSize, shrinkSeconds, 0.0, 0.0);
    }

    /**
     * Extended world-border send with damage settings.
     */
    default void sendWorldBorder(UUID playerId,
                                 double centerX,
                                 double centerZ,
                                 double oldSize,
                                 double newSize,
                                 long shrinkSeconds,
                                 double damageAmount,
                                 double damageBuffer) {
        // no-op by default
    }

    /**
     * Apply direct damage to a player; the default is a no-op.
     */
    default void damagePlayer(UUID playerId, double amount) { }

    /**
     * Reset a player's world-border state to the platform default.
     */
    default void resetWorldBorder(UUID playerId) {
        // no-op by default
    }
}
