/*
 * Starts the whole RTP core against TestServer in a temporary directory and checks that
 * advanced/bit.yml takes effect before the action definitions load. RTP, ActiveConfigs, RTPRuntime
 * and BitSeverityPolicy hold static state, so stop resets each of them after the test.
 */
package io.github.garmerio.rtp.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tasks.teleport.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTPTest {
    @TempDir
    Path dir;
    TestServer server;

    @AfterEach
    void stop() {
        RTP.stop();
        ActiveConfigs.set(null);
        RTPRuntime.setScheduler(null);
        RTPRuntime.setServerAccessor(null);
        BitSeverityPolicy.resetDefaults();
        // The TestServer thread is stopped so that it does not outlive the test.
        server.thread.shutdownNow();
    }

    @Test
    void theStartAppliesBitYmlBeforeTheActionsLoad() throws IOException {
        Files.createDirectories(dir.resolve("advanced"));
        Files.writeString(dir.resolve("advanced/bit.yml"), "strictActions: true\nstartupSweep: off\n");
        Files.createDirectories(dir.resolve("definitions/actions"));
        // The gate >>3 is invalid, so with strictActions on, duel loads but stays unregistered,
        // while race registers.
        Files.writeString(dir.resolve("definitions/actions/duel.yml"), "gate:\n  players: \">>3\"\n");
        Files.writeString(dir.resolve("definitions/actions/race.yml"), "alias: sprint\n");
        server = new TestServer(dir.toFile());
        RTPRuntime.setServerAccessor(server);
        // TestServer serves as both the server accessor and the scheduler, and both must be set
        // before new RTP() starts the core.
        RTPRuntime.setScheduler(server);

        new RTP();

        assertEquals(2, ActionConfigLoader.loadedDefinitions().size());
        assertEquals(Set.of("race"), ActionServices.actionManager().getActionIds());
    }
}
