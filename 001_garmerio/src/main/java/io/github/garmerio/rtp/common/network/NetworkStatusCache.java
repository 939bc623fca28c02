/*
 * This server's view of the network queue: the latest status of each player's entry. Queued and
 * dispatched entries are still open; completed and cancelled ones are terminal. Each status carries
 * the time it was last updated, which the entry reaper measures its TTL against.
 */
package io.github.garmerio.rtp.common.network;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/** Latest network queue status per player. */
public final class NetworkStatusCache {

    public enum State { QUEUED, DISPATCHED, COMPLETED, CANCELLED }

    /**
     * @param targetServer server the player is queued for, or null when not known yet
     * @param updatedAtMs  epoch milliseconds of the last change
     */
    public record QueueStatus(State state, @Nullable String targetServer, long updatedAtMs) {
        public boolean nonTerminal() {
            return state == State.QUEUED || state == State.DISPATCHED;
        }
    }

    private final Map<UUID, QueueStatus> statuses = new ConcurrentHashMap<>();

    public Optional<QueueStatus> get(UUID playerId) {
        return Optional.ofNullable(statuses.get(playerId));
    }

    public void put(UUID playerId, QueueStatus status) {
        statuses.put(playerId, status);
    }

    /** Copy of every status, unaffected by later changes. */
    public Map<UUID, QueueStatus> snapshot() {
        return Map.copyOf(statuses);
    }
}
