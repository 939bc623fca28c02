/*
 * The network-wide queue of cross-server teleport requests, one entry per player. Cancelling ends
 * the player's entry; the future completes once the cancel is recorded.
 */
package io.github.garmerio.rtp.proxy.common.spi;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Network teleport request queue. */
@FunctionalInterface
public interface NetworkRequestQueue {

    /** Why an entry was cancelled. */
    enum CancelReason {
        /** Not served within {@code queue.entryTtlMs}. */
        TTL_EXPIRED,
        /** The player left while waiting. */
        PLAYER_QUIT
    }

    CompletableFuture<Void> cancel(UUID playerId, CancelReason reason);
}
