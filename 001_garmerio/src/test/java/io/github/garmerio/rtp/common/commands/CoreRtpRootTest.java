/*
 * Runs the root /rtp command tree end to end against an in-process test server. Each test sends a
 * command line as the console or as a mock player, then checks three things: the boolean result,
 * the lines the test server logged, and what reached chat or the caller's replies. Setup installs
 * the server as both accessor and scheduler, writes and then edits the default configs, starts the
 * selection, captures chat, and initialises bit owners before building the root. Teardown clears
 * the same global state so one test cannot affect the next. Asynchronous outcomes are polled until
 * a deadline rather than assumed to have finished.
 */
package io.github.garmerio.rtp.common.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.bukkit.commands.test.TestTeleportHeatmapCmd;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.commands.docs.DocsRegistry;
import io.github.garmerio.rtp.common.commands.test.TestSemaphore;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.mock.MockPlayerSession;
import io.github.garmerio.rtp.common.mock.RuntimeMockRTPPlayer;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.tasks.teleport.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreRtpRootTest {
    /**
     * Commands sent with this id run as the server console, whose output these tests read from
     * server.log rather than from replies or chat.
     */
    static final UUID CONSOLE = CommandsAPI.serverId;

    @TempDir
    Path dir;
    TestServer server;
    CoreRtpRoot root;
    /**
     * Lines handed back through the reply callback that onCommand receives; a copy-on-write list
     * so another thread may append while the test thread reads.
     */
    final List<String> replies = new CopyOnWriteArrayList<>();
    /**
     * Everything sent through the global message sink installed in start(), which is where
     * player-facing messages such as the unknown-region error arrive.
     */
    final List<String> chat = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(dir.toFile());
        RTPRuntime.setServerAccessor(server);
        RTPRuntime.setScheduler(server);
        // This first Configs writes the bundled defaults into the temp folder so that config.yml
        // exists to be edited; the Configs built two lines later reads the edited file.
        new Configs(dir.toFile());
        Path config = dir.resolve("config.yml");
        // A literal text replace: it only changes the value if the default file holds exactly
        // "teleportDelay: 2"; zero lets the teleport test see a landing without waiting out a
        // delay.
        Files.writeString(config, Files.readString(config).replace("teleportDelay: 2", "teleportDelay: 0"));
        ActiveConfigs.set(new Configs(dir.toFile()));
        // Started only after the edited configs are active.
        ActiveSelection.start();
        CommandsAPI.setMessageSink((id, message) -> chat.add(message));
        RtpBitCodes.initialiseOwners();
        root = new CoreRtpRoot();
    }

    @AfterEach
    void stop() {
        CommandsAPI.setMessageSink(null);
        ActiveSelection.stop();
        TeleportSessions.setCurrent(null);
        ActiveConfigs.set(null);
        RTPRuntime.setScheduler(null);
        RTPRuntime.setServerAccessor(null);
        // Clears the shared last-teleport times so a teleport in one test does not leave the same
        // player on cooldown in another.
        RTP.sharedLastTeleportTime.clear();
        server.thread.shutdownNow();
    }

    private boolean run(UUID caller, Predicate<String> permissions, String line) {
        // An empty line becomes zero arguments, since "".split(" ") would give one empty argument
        // instead.
        CompletableFuture<Boolean> result = root.onCommand(caller, permissions, replies::add, line.isEmpty() ? new String[0] : line.split(" "));
        // The queued command work is executed here, before join blocks the test thread on the
        // command's future.
        CommandsAPI.execute();
        return result.join();
    }

    /**
     * Polls every 20 ms and fails once 20 seconds have passed; shown is printed in the failure, so
     * passing a live list shows its current contents.
     */
    private static void await(BooleanSupplier condition, Object shown) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, () -> "timed out; " + shown);
            Thread.sleep(20);
        }
    }

    /**
     * Matches a log line by prefix and substring; passing "" as part reduces it to a prefix check.
     */
    private boolean logged(String start, String part) {
        return server.log.stream().anyMatch(line -> line.startsWith(start) && line.contains(part));
    }

    @Test
    void testAllRunsTheSafeComponentsAndReportsOneJsonLine() throws Exception {
        assertTrue(run(CONSOLE, p -> true, "test all json=true"));
        await(() -> logged("[RTP bit/test.all] ", "{"), server.log);
        String report = server.log.stream().filter(line -> line.startsWith("[RTP bit/test.all] ")).findFirst().orElseThrow();
        // The test server has no event hooks: the events probe says so; its scheduler runs tasks.
        assertTrue(report.contains("PROBE_EVENTS_NOT_WIRED"), report);
        // No scheduler or accessor probe code appears in the report, unlike the events probe,
        // which reports that it is not wired.
        assertFalse(report.contains("PROBE_SCHEDULER_"), report);
        assertFalse(report.contains("PROBE_ACCESSOR_"), report);
        assertTrue(chat.isEmpty() && replies.isEmpty(), "console output goes to the log only");
    }

    @Test
    void testStatusTabulatesTheRegisteredComponents() {
        assertTrue(run(CONSOLE, p -> true, "test status"));
        assertTrue(logged("&7[RTP bit] ", "api-compat"), server.log.toString());
        assertTrue(logged("&7[RTP bit] ", "scheduler"), server.log.toString());
    }

    @Test
    void testTeleportAndHeatmapMoveMockPlayersThroughThePipeline() throws Exception {
        // Two mock players are simulated; the log must report both as used and none rejected.
        assertTrue(run(CONSOLE, p -> true, "test teleport count=2"));
        await(() -> logged("&7[RTP bit] ", "TEST_TELEPORT_MOCKED"), server.log);
        assertTrue(logged("&7[RTP bit] ", "Simulated with 2 of 2"), server.log.toString());
        assertFalse(server.log.toString().contains("TEST_TELEPORT_REJECTED"), server.log.toString());

        // The Bukkit start adds the heatmap probe under /rtp test.
        new TestTeleportHeatmapCmd(root.getCommandLookup().get("test"));
        assertTrue(run(CONSOLE, p -> true, "test teleport-heatmap samples=3"));
        Path reports = dir.resolve("reports/adr-121/teleport-heatmap");
        await(() -> logged("&7[RTP bit] ", "HEATMAP_MOCKED"), server.log);
        try (var files = Files.list(reports)) {
            // Exactly one csv and one png file: each name is cut after its last dot and the
            // extensions are sorted before comparing.
            assertEquals(List.of("csv", "png"), files.map(f -> f.toString().substring(f.toString().lastIndexOf('.') + 1)).sorted().toList());
        }
    }

    @Test
    void commandRefusalsComeFromTheTree() throws Exception {
        // An invalid player count is refused at once, with the result false and a single reply.
        assertFalse(run(CONSOLE, p -> true, "test action id=x players=0"));
        assertEquals(List.of("&cInvalid players: '0'"), replies);

        // An unknown action name still returns true; the error only shows up in the log later,
        // hence the wait.
        assertTrue(run(CONSOLE, p -> true, "test action nosuch"));
        await(() -> server.log.contains("[RTP test/action] Unknown action definition: nosuch"), server.log);

        // The teleport test slot is held for the console here, so the accessor test is refused as
        // "another test"; it is released in finally so it never stays held.
        assertTrue(TestSemaphore.tryAcquire(CONSOLE, "teleport"));
        try {
            assertFalse(run(CONSOLE, p -> true, "test accessor"));
            assertTrue(logged("&c[RTP test/accessor] another test", ""), server.log.toString());
        } finally {
            TestSemaphore.release(CONSOLE, "teleport");
        }
    }

    @Test
    void setupRadiusAppliesTheChoiceToTheRegionAndShowsTheBook() throws Exception {
        assertTrue(run(CONSOLE, p -> true, "admin setup radius radius=1000"));
        // The chosen radius is echoed, written to the default region file as "1000b", and becomes
        // a circle shape whose description starts with 1000.
        assertTrue(server.log.contains("&7Radius: &a1000 &7(1000 blocks)"), server.log.toString());
        assertTrue(Files.readString(dir.resolve("definitions/regions/default.yml")).contains("\n  radius: 1000b\n"));
        assertEquals("circle:1000:128:0:0", ActiveSelection.get().getRegion("default").shape.describe());
        assertTrue(server.log.contains("&9[2.5km]"), server.log.toString());

        // A negative distance, a missing radius and a missing permission are each refused with
        // false.
        assertFalse(run(CONSOLE, p -> true, "admin setup radius radius=-5km"));
        assertTrue(logged("&cInvalid radius distance: '-5km'", ""), server.log.toString());
        assertFalse(run(CONSOLE, p -> true, "admin setup radius"));
        assertTrue(logged("&cUsage: &f/rtp admin setup radius", ""), server.log.toString());
        // The predicate denies only rtp.admin.setup, so the refusal names that one node.
        assertFalse(run(CONSOLE, p -> !p.equals("rtp.admin.setup"), "admin setup radius radius=5km"));
        assertEquals(List.of("&cYou don't have permission to use setup (rtp.admin.setup)"), replies);
    }

    @Test
    void rtpTeleportsTheCallingPlayerUnlessRefused() throws Exception {
        try (MockPlayerSession session = MockPlayerSession.open(new RTPLocation(server.world, 0, 64, 0))) {
            RuntimeMockRTPPlayer player = session.player();
            // An unknown region is answered with true, and the error reaches the player through
            // chat.
            assertTrue(run(player.uuid(), p -> true, "region=nosuch"));
            await(() -> chat.contains("&cUnknown region 'nosuch'."), chat);

            assertTrue(run(player.uuid(), p -> true, ""));
            // Waits for exactly one location set on the mock player, which is the landing.
            await(() -> player.setLocationCount() == 1, "no landing");
            // The landing keeps y 64 and lies at least 8 × 16 = 128 blocks from the origin the
            // player started at.
            assertTrue(player.getLocation().y() == 64 && Math.hypot(player.getLocation().x(), player.getLocation().z()) >= 8 * 16);

            // The cooldown is cleared first so that the refusal that follows can only come from
            // the sender check that always says no.
            root.addSenderCheck(sender -> false);
            RTP.sharedLastTeleportTime.clear();
            assertFalse(run(player.uuid(), p -> true, ""));
        }
        assertFalse(run(CONSOLE, p -> true, ""));
        assertTrue(server.log.contains("&cOnly players can use this command."), server.log.toString());
        // A random id lacking rtp.use is refused.
        assertFalse(run(UUID.randomUUID(), p -> !p.equals("rtp.use"), "region=default"));
    }

    @Test
    void docsSearchFindsPagesBySynonymAndMisspelling() throws Exception {
        Path docs = Files.createDirectories(dir.resolve("docs/commands"));
        Files.writeString(docs.resolve("delay.md"), "# Teleport delay\nPlayers stand still before the teleport starts.\n");
        Files.writeString(docs.resolve("radius.md"), "# Region radius\nHow far from the centre players land.\n");
        DocsRegistry.rebuildFromDataFolder(dir.toFile());

        // "wartezeit" reaches the delay page and the misspelling "cetnre" reaches the radius page,
        // while "lava" matches neither page.
        assertEquals("commands/delay.md", DocsRegistry.search("wartezeit", 5).get(0).page().path());
        assertEquals("commands/radius.md", DocsRegistry.search("cetnre", 5).get(0).page().path());
        assertTrue(DocsRegistry.search("lava", 5).isEmpty());
        assertTrue(run(CONSOLE, p -> true, "docs raduis"));
        // The docs command prints the best hit as the last log line, with its title and path.
        assertTrue(server.log.get(server.log.size() - 1).startsWith("&aRegion radius &7(commands/radius.md, "), server.log.toString());
    }
}
