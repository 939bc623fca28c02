/*
 * The synthetic (BIT mock) players that exist right now, by UUID. The teleport core looks players
 * up here before asking the server, so a mock is moved like a real player while it is registered.
 */
package io.github.garmerio.rtp.common.mock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MockPlayerRegistry {
    private static final Map<UUID, RuntimeMockRTPPlayer> PLAYERS = new ConcurrentHashMap<>();

    private MockPlayerRegistry() {
    }

    public static void register(RuntimeMockRTPPlayer player) {
        PLAYERS.put(player.uuid(), player);
    }

    public static void unregister(UUID id) {
        PLAYERS.remove(id);
    }

    public static boolean isMock(UUID id) {
        return id != null && PLAYERS.containsKey(id);
    }

    /** The registered mock with that id, or null. */
    public static RuntimeMockRTPPlayer get(UUID id) {
        return id == null ? null : PLAYERS.get(id);
    }
}
