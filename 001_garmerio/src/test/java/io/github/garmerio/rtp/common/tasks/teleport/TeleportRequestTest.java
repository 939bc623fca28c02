/*
 * Drives whole teleports through the public API against the test server, with region definitions
 * written to a temp directory before the configs load. The tests cover landing on grass, cooldown
 * refusal and its bypass permission, failure at the region's attempt limit, a hill angle of zero,
 * and cancelling during the delay. They also cover kept landings prepared by the region pulse,
 * lobby mode, and region prices. Several tests also check that processing marks, tracked memory
 * and chunk tickets are released afterwards.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.PipelineCbitCounters;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.network.NetworkHooks;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.model.FailTypes;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.common.tools.MemoryTracker;

import io.github.garmerio.rtp.api.economy.RTPEconomy;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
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
    void start() throws Exception {
        // The region files must exist before Configs reads the directory below.
        Path regions = java.nio.file.Files.createDirectories(dir.resolve("definitions/regions"));
        // Centred at x -5000, where the test world is water, so no attempt can succeed.
        java.nio.file.Files.writeString(regions.resolve("sea.yml"), """
                world: world
                shape:
                  name: square
                  radius: 2
                  centerRadius: 0
                  centerX: -5000
                  centerZ: 0
                vert: "@config"
                maxAttempts: 5
                cacheCap: 0
                """);
        // Centred on the grass side at x 5000, but with a hill angle of zero.
        java.nio.file.Files.writeString(regions.resolve("level.yml"), """
                world: world
                shape:
                  name: square
                  radius: 2
                  centerRadius: 0
                  centerX: 5000
                  centerZ: 0
                vert:
                  maxHillAngle: 0
                maxAttempts: 5
                cacheCap: 0
                """);
        // Takes the configured shape and adjustor and charges 10 per teleport.
        java.nio.file.Files.writeString(regions.resolve("paid.yml"), "world: world\nshape: \"@config\"\nvert: \"@config\"\nprice: 10\ncacheCap: 0\n");
        server = new TestServer(dir.toFile());
        // The server, scheduler and configs are global; stop resets each of them so the tests
        // share no state.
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
        // Clears the shared last-teleport times so one test's teleport does not put the next
        // test's player on cooldown.
        RTP.sharedLastTeleportTime.clear();
        server.thread.shutdownNow();
    }

    private static RTPResult teleport(TestServer.Player player) throws Exception {
        // A null region name targets the default region; each call waits at most ten seconds.
        return RTPAPI.teleport(player.uuid(), RtpTarget.region(null)).get(10, TimeUnit.SECONDS);
    }

    @Test
    void playerLandsOnGrassInsideTheDefaultRegion() throws Exception {
        // The player is granted rtp.nodelay; the cancel test below relies on a player without it
        // waiting through a delay.
        TestServer.Player player = server.new Player("rtp.nodelay");
        RTPResult result = teleport(player);

        assertTrue(result.isSuccess(), result.toString());
        RTPLocation at = player.getLocation();
        assertEquals(result.location(), at);
        // The block beneath the landing is the grass top at y 63, and the landing itself is air.
        assertEquals("minecraft:grass_block", TestServer.material(at.x(), at.y() - 1, at.z()));
        assertEquals("minecraft:air", TestServer.material(at.x(), at.y(), at.z()));
        double distance = Math.hypot(at.x(), at.z());
        // The landing is expected to lie between 128 and 2048 blocks from the origin.
        assertTrue(distance >= 8 * 16 && distance <= 128 * 16, "distance " + distance);
        assertTrue(player.messages.contains("&aTeleported to " + at.x() + ", 64, " + at.z() + " in world."), player.messages.toString());
        // After a success no per-player state is left: the player is not processing, no teleport
        // data is tracked and no chunk ticket is held.
        assertFalse(TeleportSessions.current().processingPlayers.contains(player.uuid()));
        assertEquals(0, MemoryTracker.trackedCountByLabel("TeleportData-" + player.uuid()));
        assertEquals(0, server.world.tickets());
        assertTrue(PipelineCbitCounters.isObserved());
    }

    @Test
    void secondTeleportWithinTheCooldownIsRefusedUnlessThePlayerMayBypassIt() throws Exception {
        TestServer.Player player = server.new Player("rtp.nodelay");
        assertTrue(teleport(player).isSuccess());
        RTPResult again = teleport(player);
        assertFalse(again.isSuccess());
        // The second attempt fails on cooldown, and the last message is the countdown.
        assertEquals(FailTypes.COOLDOWN.name(), again.failure());
        assertTrue(player.messages.get(player.messages.size() - 1).startsWith("&cYou can teleport again in "), player.messages.toString());

        // With rtp.nocooldown the same player succeeds twice in a row.
        TestServer.Player exempt = server.new Player("rtp.nodelay", "rtp.nocooldown");
        assertTrue(teleport(exempt).isSuccess());
        assertTrue(teleport(exempt).isSuccess());
    }

    @Test
    void aRegionWithoutSafeSpotsFailsAfterMaxAttemptsAndLetsEverythingGo() throws Exception {
        TestServer.Player player = server.new Player("rtp.nodelay");
        RTPResult result = RTPAPI.teleport(player.uuid(), RtpTarget.region("sea")).get(10, TimeUnit.SECONDS);

        assertEquals(FailTypes.MAX_ATTEMPTS.name(), result.failure());
        // Five attempts match maxAttempts in sea.yml.
        assertEquals(5, result.attempts());
        assertTrue(player.messages.contains("&cNo safe spot was found; try again in a moment."), player.messages.toString());
        assertFalse(TeleportSessions.current().processingPlayers.contains(player.uuid()));
        assertEquals(0, server.world.tickets());
    }

    @Test
    void aHillAngleOfZeroRefusesEvenLevelGroundBySlope() throws Exception {
        TestServer.Player player = server.new Player("rtp.nodelay");
        RTPResult result = RTPAPI.teleport(player.uuid(), RtpTarget.region("level")).get(10, TimeUnit.SECONDS);

        // Even level grass fails every attempt, so an angle of zero rejects all ground by slope.
        assertEquals(FailTypes.MAX_ATTEMPTS.name(), result.failure());
        assertTrue(player.messages.contains("&cNo safe spot was found; try again in a moment."), player.messages.toString());
        assertEquals(0, server.world.tickets());
    }

    @Test
    void cancellingDuringTheDelayEndsTheRequestWithoutMovingThePlayer() throws Exception {
        // Without rtp.nodelay the request waits through a delay, so it can be cancelled before it
        // moves the player.
        TestServer.Player player = server.new Player();
        CompletableFuture<RTPResult> pending = RTPAPI.teleport(player.uuid(), RtpTarget.region("default"));
        RTPAPI.cancel(player.uuid());

        assertEquals(FailTypes.CANCELLED.name(), pending.get(10, TimeUnit.SECONDS).failure());
        // Waits long enough that a delayed teleport left running would already have moved the
        // player.
        Thread.sleep(2500);
        // The player is still at the test server's starting position.
        assertEquals(new RTPLocation(server.world, 0, 64, 0), player.getLocation());
        assertTrue(player.messages.contains("&cTeleport cancelled."), player.messages.toString());
        assertEquals(0, server.world.tickets());
    }

    @Test
    void thePulsePreparesKeptLandingsThatTheNextTeleportUses() throws Exception {
        Region region = ActiveSelection.get().getRegion("default");
        // Runs the pulse twice, then the loop polls for up to about two seconds until four
        // landings are kept.
        region.execute();
        region.execute();
        for (int i = 0; i < 100 && region.queueManager.keptLocations.size() < 4; i++) Thread.sleep(20);
        assertEquals(4, region.queueManager.keptLocations.size());
        // Exactly the chunks the kept landings hold carry tickets.
        assertEquals(heldChunks(region), server.world.tickets());

        TestServer.Player player = server.new Player("rtp.nodelay");
        assertTrue(teleport(player).isSuccess());
        // The teleport used one kept landing, and the ticket count fell to match the three left.
        assertEquals(3, region.queueManager.keptLocations.size());
        assertEquals(heldChunks(region), server.world.tickets());
    }

    /** Chunks the kept landings hold: each its chunk and the ones around it, where hills are judged. */
    private static int heldChunks(Region region) {
        Set<List<Integer>> held = new HashSet<>();
        // Walks every slot up to capacity and skips the empty ones.
        for (int i = 0; i < region.queueManager.keptLocations.capacity(); i++) {
            var kept = region.queueManager.keptLocations.get(i);
            // Neighbours go into one set, so chunks shared by close landings count once. For
            // example, landings in chunks (3, 0) and (4, 0) hold 12 chunks, not 18.
            if (kept != null) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) held.add(List.of((kept.coords().x() >> 4) + dx, (kept.coords().z() >> 4) + dz));
        }
        return held.size();
    }

    @Test
    void aLobbyServerResumesNoScanAndRunsNoPulseYetTeleports() throws Exception {
        ActiveSelection.stop();
        // Cleared so the count below holds only the timers this start schedules.
        server.timers.clear();
        // Records the startup queue size so the test can show that start queues no saved scan.
        int queued = MiscTasks.startup().size();
        // Lobby mode is on only while start runs; the finally block switches it back so later
        // tests run normally.
        NetworkHooks.setLobbyMode(true);
        try {
            ActiveSelection.start();
        } finally {
            NetworkHooks.setLobbyMode(false);
        }
        // Only the pacing is scheduled (the health gate's tick mark, the governor's pace): no region
        // pulse, no scan drain; and no saved scan is queued to resume.
        assertEquals(2, server.timers.size());
        assertEquals(queued, MiscTasks.startup().size());

        TestServer.Player player = server.new Player("rtp.nodelay");
        assertTrue(teleport(player).isSuccess());
        // No pulse ran, so no kept landing exists.
        assertEquals(0, ActiveSelection.get().getRegion("default").queueManager.keptLocations.size());
    }

    @Test
    void aPricedRegionRefusesWhoCannotPayAndChargesWhoCan() throws Exception {
        Map<UUID, Double> balances = new ConcurrentHashMap<>();
        // A map-backed economy whose withdraw always succeeds and subtracts the amount.
        RTPAPI.hooks().economy().bind(new RTPEconomy() {
            @Override
            public double getBalance(UUID playerId) {
                return balances.getOrDefault(playerId, 0.0);
            }

            @Override
            public boolean withdraw(UUID playerId, double amount) {
                balances.merge(playerId, -amount, Double::sum);
                return true;
            }
        });
        try {
            TestServer.Player poor = server.new Player("rtp.nodelay");
            balances.put(poor.uuid(), 5.0);
            RTPResult refused = RTPAPI.teleport(poor.uuid(), RtpTarget.region("paid")).get(10, TimeUnit.SECONDS);
            // A balance of 5 is below the price of 10, so the request is refused with PRICE.
            assertEquals(FailTypes.PRICE.name(), refused.failure());
            assertTrue(poor.messages.contains("&cA teleport costs 10.0; you have 5.0."), poor.messages.toString());

            TestServer.Player rich = server.new Player("rtp.nodelay");
            balances.put(rich.uuid(), 25.0);
            assertTrue(RTPAPI.teleport(rich.uuid(), RtpTarget.region("paid")).get(10, TimeUnit.SECONDS).isSuccess());
            // The charge may land after the result completes, so the loop polls for up to about a
            // second for the balance to fall from 25 to 15.
            for (int i = 0; i < 100 && balances.get(rich.uuid()) > 15.0; i++) Thread.sleep(10);
            assertEquals(15.0, balances.get(rich.uuid()));
        } finally {
            // Unbinds the economy so other tests run without prices.
            RTPAPI.hooks().economy().bind(null);
        }
    }
}
