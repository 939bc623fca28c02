/*
 * Creates a synthetic player with a random UUID and a name made of NAME_PREFIX plus eight hex
 * digits, and registers it with MockPlayerRegistry. On close it unregisters that UUID and removes
 * it from each per-player TeleportSessions collection, including usage caps. Use open inside
 * try-with-resources, or use with, which closes the session even when the body throws.
 */
package io.github.garmerio.rtp.common.mock;

import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;

/**
 * One BIT load/unload scope. Closing it removes registry identity and clears all TeleportSessions
 * state owned by that synthetic UUID.
 */
public final class MockPlayerSession implements AutoCloseable {
    public static final String NAME_PREFIX = "rtp-bit-";

    private final RuntimeMockRTPPlayer player;
    /**
     * Ensures the purge runs once, even when close is called concurrently or more than once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private MockPlayerSession(RuntimeMockRTPPlayer player) {
        this.player = player;
    }

    public static MockPlayerSession open(RTPLocation initial) {
        Objects.requireNonNull(initial, "initial");
        UUID id = UUID.randomUUID();
        // The name suffix is random and can repeat; identity comes only from the UUID.
        String name = NAME_PREFIX + String.format("%08x", ThreadLocalRandom.current().nextInt());
        RuntimeMockRTPPlayer player = new RuntimeMockRTPPlayer(id, name, initial);
        MockPlayerRegistry.register(player);
        return new MockPlayerSession(player);
    }

    public static <T> T with(RTPLocation initial, Function<RuntimeMockRTPPlayer, T> body) {
        try (MockPlayerSession session = open(initial)) {
            return body.apply(session.player());
        }
    }

    public RuntimeMockRTPPlayer player() {
        return player;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        UUID id = player.uuid();
        // Unregistering comes before the purge, so the UUID already counts as non-synthetic when
        // its session state is removed.
        MockPlayerRegistry.unregister(id);
        try {
            TeleportSessions sessions = TeleportSessions.current();
            // With no current TeleportSessions there is nothing to purge.
            if (sessions == null) return;
            sessions.processingPlayers.remove(id);
            sessions.queuedPlayers.remove(id);
            sessions.invulnerablePlayers.remove(id);
            sessions.regionTeleportTimes.remove(id);
            sessions.priorTeleportData.remove(id);
            sessions.latestTeleportData.remove(id);
            sessions.usageCaps.reset(id);
        } catch (RuntimeException e) {
            RTPRuntime.log(Level.WARNING, "[BIT] mock session purge failed for " + id, e);
        }
    }
}
