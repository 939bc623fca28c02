/*
 * Players held for a teleport on death: effectInFlight while the death effect runs, pending while
 * they wait to respawn (with the region to send them to). The lock sweeper treats both as owning
 * the player's teleport lock.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DeathTeleports {
    private static final Set<UUID> EFFECT_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, String> PENDING = new ConcurrentHashMap<>();

    private DeathTeleports() {
    }

    public static Set<UUID> effectInFlight() {
        return EFFECT_IN_FLIGHT;
    }

    /** Region name by player waiting to respawn. */
    public static Map<UUID, String> pending() {
        return PENDING;
    }
}
