package io.github.garmerio.rtp.common.tasks.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.model.FailTypes;
import io.github.garmerio.rtp.common.tools.MemoryTracker;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportRequestTest {
    @TempDir
    Path dir;
    TestServer server;

    @BeforeEach
    void start() {
        server = new TestServer(dir.toFile());
        RTPRuntime.setServerAccessor(server);
        RTPRuntime.setScheduler(server);
        ActiveConfigs.set(new Configs(dir.toFile()));
        ActiveSelection.start();
    }

    @AfterEach
    void stop() {
        ActiveSelection.stop();
        TeleportSessions.setCurrent(null);
        ActiveConfigs.set(null);
        RTPRuntime.setScheduler(null);
        RTPRuntime.setServerAccessor(null);
        RTP.sharedLastTeleportTime.clear();
        server.thread.shutdownNow();
    }

    private static RTPResult teleport(TestServer.Player player) throws Exception {
        return RTPAPI.teleport(player.uuid(), RtpTarget.region(null)).get(10, TimeUnit.SECONDS);
    }

    @Test
    void playerLandsOnGrassInsideTheDefaultRegion() throws Exception {
        TestServer.Player player = server.new Player("rtp.nodelay");
        RTPResult result = teleport(player);

        assertTrue(result.isSuccess(), result.toString());
        RTPLocation at = player.getLocation();
        assertEquals(result.location(), at);
        assertEquals("minecraft:grass_block", TestServer.material(at.x(), at.y() - 1, at.z()));
        assertEquals("minecraft:air", TestServer.material(at.x(), at.y(), at.z()));
        double distance = Math.hypot(at.x(), at.z());
        assertTrue(distance >= 8 * 16 && distance <= 128 * 16, "distance " + distance);
        assertTrue(player.messages.contains("&aTeleported to " + at.x() + ", 64, " + at.z() + " in world."), player.messages.toString());
        assertFalse(TeleportSessions.current().processingPlayers.contains(player.uuid()));
        assertEquals(0, MemoryTracker.trackedCountByLabel("TeleportData-" + player.uuid()));
    }

    @Test
    void secondTeleportWithinTheCooldownIsRefusedUnlessThePlayerMayBypassIt() throws Exception {
        TestServer.Player player = server.new Player("rtp.nodelay");
        assertTrue(teleport(player).isSuccess());
        RTPResult again = teleport(player);
        assertFalse(again.isSuccess());
        assertEquals(FailTypes.COOLDOWN.name(), again.failure());
        assertTrue(player.messages.get(player.messages.size() - 1).startsWith("&cYou can teleport again in "), player.messages.toString());

        TestServer.Player exempt = server.new Player("rtp.nodelay", "rtp.nocooldown");
        assertTrue(teleport(exempt).isSuccess());
        assertTrue(teleport(exempt).isSuccess());
    }
}
