/*
 * What the platform lends the test commands (held in RTP.testUmbrellaContext): a sender that
 * delivers a line to a caller (a player or the console) and a scheduler that runs work on the
 * server thread or off it, plus an optional platform object (null when the platform has none).
 * The scheduler probe checks that both runs of this scheduler happen.
 */
package io.github.garmerio.rtp.common.commands.test;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record TestUmbrellaContext(Sender sender, Scheduler scheduler, @Nullable Object platform) {

    /** Delivers one line to a caller; the console's id is CommandsAPI.serverId. */
    @FunctionalInterface
    public interface Sender {
        void send(UUID callerId, String line);
    }

    /** Runs work on the server thread ({@code sync}) or on a worker thread. */
    public interface Scheduler {
        void runSync(Runnable task);

        void runAsync(Runnable task);
    }
}
