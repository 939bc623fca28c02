/*
 * The setup sessions in progress, one per caller, made on first use.
 */
package io.github.garmerio.rtp.common.commands.setup;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SetupSessionRegistry {
    private final Map<UUID, SetupSession> sessions = new ConcurrentHashMap<>();

    public SetupSession session(UUID caller) {
        return sessions.computeIfAbsent(caller, id -> new SetupSession());
    }
}
