/*
 * One teleport request of one player, from the command to the landing: when it was requested,
 * the cooldown that applies after it, where the player stood, the region and column chosen, the
 * task now working on it, how many spots were tried, what it cost and how long it took. The
 * fields are public and written by the teleport as it goes; completed is set once the request
 * ended (landed, failed or cancelled). The database accessor persists the record when it is
 * cached.
 */
package io.github.garmerio.rtp.common.playerData;

import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.selection.region.Region;

import java.util.UUID;

/** Teleport state of one player. */
public final class TeleportData {
    public final UUID playerId;
    /** Epoch milliseconds of the teleport request. */
    public volatile long time;
    /** Cooldown in milliseconds that starts at {@link #time}. */
    public volatile long cooldown;
    public volatile boolean completed;
    /** Where the player was sent, or null while none is chosen. */
    public volatile RTPLocation selectedLocation;
    /** Spots tried so far. */
    public volatile int attempts;
    /** Milliseconds the teleport took from request to its end. */
    public volatile long processingTime;
    public volatile RTPLocation originalLocation;
    public volatile Region targetRegion;
    /** Column of the spot being tried or landed on. */
    public volatile RTPCoords selectedCoords;
    /** The task that carries the request on (a pipeline step), for cancelling it. */
    public volatile Runnable nextTask;
    /** Delay (ms) the player waits before being moved. */
    public volatile long delay;
    /** Price charged on landing. */
    public volatile double cost;

    public TeleportData(UUID playerId) {
        this.playerId = playerId;
        this.time = System.currentTimeMillis();
    }
}
