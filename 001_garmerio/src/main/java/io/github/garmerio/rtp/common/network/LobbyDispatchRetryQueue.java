/*
 * Players a lobby failed to send to their target server and will try again. A held player still
 * belongs to the network path, so local locks and commands leave them alone until released.
 */
package io.github.garmerio.rtp.common.network;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Lobby dispatches waiting for a retry. */
public final class LobbyDispatchRetryQueue {

    private final Set<UUID> held = ConcurrentHashMap.newKeySet();

    public void offer(UUID playerId) {
        held.add(playerId);
    }

    public void release(UUID playerId) {
        held.remove(playerId);
    }

    public boolean holds(UUID playerId) {
        return held.contains(playerId);
    }
}
