/*
 * The per-player teleport state of the running core: who has a request in progress (the lock a
 * player holds from the command to the end), who waits in a queue, who is briefly invulnerable
 * after landing, the last teleport time per region, the latest and previous request records and
 * the usage counts. current() is null until the core starts.
 */
package io.github.garmerio.rtp.common.playerData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class TeleportSessions {
    private static volatile TeleportSessions current;

    public final Set<UUID> processingPlayers = ConcurrentHashMap.newKeySet();
    public final Set<UUID> queuedPlayers = ConcurrentHashMap.newKeySet();
    public final Set<UUID> invulnerablePlayers = ConcurrentHashMap.newKeySet();
    /** Last landing time (epoch ms) per player, by region name. */
    public final Map<UUID, Map<String, Long>> regionTeleportTimes = new ConcurrentHashMap<>();
    public final Map<UUID, TeleportData> priorTeleportData = new ConcurrentHashMap<>();
    public final Map<UUID, TeleportData> latestTeleportData = new ConcurrentHashMap<>();
    public final UsageCaps usageCaps = new UsageCaps();

    public static TeleportSessions current() {
        return current;
    }

    public static void setCurrent(TeleportSessions sessions) {
        current = sessions;
    }

    /** Latest landing time of the player in any region, or 0. */
    public long lastTeleportTime(UUID playerId) {
        Map<String, Long> times = regionTeleportTimes.get(playerId);
        long last = 0;
        if (times != null) for (long t : times.values()) last = Math.max(last, t);
        return last;
    }

    /** Teleports each player used since its count was last reset. */
    public static final class UsageCaps {
        private final Map<UUID, Long> uses = new ConcurrentHashMap<>();

        /** Counts one more teleport; returns the new count. */
        public long record(UUID playerId) {
            return uses.merge(playerId, 1L, Long::sum);
        }

        public void reset(UUID playerId) {
            uses.remove(playerId);
        }
    }
}
