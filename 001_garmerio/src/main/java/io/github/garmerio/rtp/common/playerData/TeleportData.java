/*
 * One player's latest teleport: when it was requested, the cooldown that applies after it, where
 * it landed, whether it finished, and how many selection attempts and how much time it took. The
 * fields are public and written by the teleport as it goes; the database accessor persists them
 * when the record is cached.
 */
package io.github.garmerio.rtp.common.playerData;

import io.github.garmerio.rtp.api.world.RTPLocation;

import java.util.UUID;

/** Teleport state of one player. */
public final class TeleportData {
    public final UUID playerId;
    /** Epoch milliseconds of the teleport. */
    public volatile long time;
    /** Cooldown in milliseconds that starts at {@link #time}. */
    public volatile long cooldown;
    public volatile boolean completed;
    /** Where the player was sent, or null while none is chosen. */
    public volatile RTPLocation selectedLocation;
    public volatile int attempts;
    /** Milliseconds the teleport took from request to landing. */
    public volatile long processingTime;

    public TeleportData(UUID playerId) {
        this.playerId = playerId;
    }
}
