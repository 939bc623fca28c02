/*
 * Starts the RTP Bukkit plug-in on the stubs.bukkit host through Runner, feeds each test's script
 * as standard input and asserts on the transcript the runner prints. Most tests go through run,
 * which points the runner at the plug-in's compiled classes and the temporary directory and fails
 * on a non-zero exit. The scheduler test instead builds the host Server directly and must restore
 * the global Bukkit server afterwards. The scenarios cover enable and disable, the delayed
 * teleport and its cancellation, damage after landing, action triggers and commands, setup-book
 * tokens, docs lookup, LCA region files and Folia scheduling.
 */
package io.github.garmerio.rtp.bukkit.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import io.github.garmerio.rtp.bukkitplatform.server.BukkitPluginServerAccessor;
import io.github.garmerio.server.api.TaskHandle;
import io.github.garmerio.server.api.TaskScheduler;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.bukkit.HostPlugins;
import stubs.bukkit.Runner;

/** The plug-in's start on the Bukkit stand-in host, driven through the runner as a server would be. */
class RTPBukkitLitePluginTest {
    /**
     * Each test gets a fresh directory, used as the world directory and as the parent of plugins,
     * so no generated file carries over between tests.
     */
    @TempDir
    Path dir;

    private String run(boolean folia, String script) throws Exception {
        // The code source location of the plug-in class is where its compiled classes live, and
        // that path is what the runner loads as the plug-in.
        File classes = new File(RTPBukkitLitePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> args = new ArrayList<>(List.of("--plugin", classes.getPath(), "--plugins-dir", dir.resolve("plugins").toString(),
                "--world-dir", dir.toString(), "--op", "Steve", "--log", "FINE"));
        if (folia) args.add("--folia");
        // A logging.yml at level FINE is written only when none exists yet, so a file a test
        // prepared itself is kept.
        Path logging = Files.createDirectories(dir.resolve("plugins/RTP/advanced")).resolve("logging.yml");
        if (!Files.exists(logging)) Files.writeString(logging, "version: 1\nlevel: FINE\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rc = Runner.run(args.toArray(new String[0]), new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        String text = out.toString(StandardCharsets.UTF_8);
        // A non-zero exit fails the test and shows the full transcript as the failure message.
        assertEquals(0, rc, text);
        return text;
    }

    @Test
    void enableTeleportTestsLifecycleAndDisable() throws Exception {
        // Eighty ticks, four seconds at the usual 20 per second, outlast the announced two-second
        // delay, so the teleport finishes before /rtp test all and Alex's join and quit.
        String out = run(false, "Steve: /rtp\n!tick 80\n/rtp test all\n!join Alex\n!quit Alex\n");

        assertTrue(out.contains("onEnable EXIT -- plugin enabled"), out);
        Path data = dir.resolve("plugins/RTP");
        // All of these files must exist after the first start in an empty plugins/RTP folder.
        for (String file : List.of("config.yml", "advanced/performance.yml", "definitions/regions/default.yml", "rtp.db")) {
            assertTrue(Files.isRegularFile(data.resolve(file)), file);
        }
        // /rtp: the delay message, the move, the configured postteleport sound and the success message.
        assertTrue(out.contains("[to Steve] Teleporting in 2 seconds"), out);
        assertTrue(out.contains("[teleport Steve] world"), out);
        assertTrue(out.contains("[sound Steve] minecraft:entity.enderman.teleport"), out);
        assertTrue(out.contains("[to Steve] Teleported to"), out);
        assertTrue(out.contains("[RTP bit]") && out.contains("&7component") && out.contains("&faccessor"), out);
        // A join and a quit reach the listeners and the core's lifecycle handling.
        assertTrue(out.contains("OnPlayerJoin Alex") && out.contains("OnPlayerQuit Alex"), out);
        // The (?s) flag lets . span lines, and the pattern also requires the join to be logged
        // before the quit.
        assertTrue(out.matches("(?s).*\\[RTP\\] player [0-9a-f-]+ joined.*\\[RTP\\] player [0-9a-f-]+ quit.*"), out);
        assertTrue(out.contains("onDisable EXIT -- plugin disabled"), out);
        // Any SEVERE line fails the run, even when every expected message appeared.
        assertFalse(out.contains("[SEVERE]"), out);
    }

    @Test
    void blockBreakStartsItsActionAndLoadMovesTheGovernor() throws Exception {
        Path actions = Files.createDirectories(dir.resolve("plugins/RTP/definitions/actions"));
        // The BLOCK_BREAK trigger in world world has onStart run rtp docs with the breaking
        // player's name, so the run shows up as a docs miss.
        Files.writeString(actions.resolve("mine.yml"), "trigger:\n  type: BLOCK_BREAK\n  world: world\n"
                + "lifecycle:\n  onStart:\n    - CONSOLE: \"rtp docs [player]\"\n");

        String out = run(false, "!break Steve 3 60 3\n!load 60\n!tick 60\n/rtp test all\n!load 0\n");

        // The trigger started the action for the breaking player: its console command ran.
        assertTrue(out.contains("No documentation page matches 'Steve'"), out);
        // After the !load 60 line, the output must show the governor cutting syncAllottedTime from
        // its configured 5ms to 0ms.
        assertTrue(out.contains("GOVERNOR_KNOB_REDUCED") && out.contains("Effective syncAllottedTime is 0ms (configured 5ms"), out);
    }

    @Test
    void anActionsCommandStartsItAndRunsItsSubcommands() throws Exception {
        Path actions = Files.createDirectories(dir.resolve("plugins/RTP/definitions/actions"));
        // The command duel has alias fight and a join subcommand; onStart and the subcommand each
        // run rtp docs with a marked argument, so each run leaves its own docs miss in the output.
        Files.writeString(actions.resolve("duel.yml"), "command:\n  name: duel\n  aliases: [fight]\n  subcommands:\n"
                + "    join:\n      run:\n        - CONSOLE: \"rtp docs xyzzy-[sender]-[args]\"\n"
                + "lifecycle:\n  onStart:\n    - CONSOLE: \"rtp docs xyzzy-[player_1]\"\n");

        String out = run(false, "Steve: /duel\nSteve: /duel join xyzzy\nSteve: /fight\n");

        // The bare command and its alias each started the action; the subcommand ran its step.
        assertEquals(2, out.split("No documentation page matches 'xyzzy-Steve'", -1).length - 1, out);
        assertTrue(out.contains("No documentation page matches 'xyzzy-Steve-xyzzy'"), out);
    }

    @Test
    void setupBookPresetClickRedeemsItsTokenAndSetsTheRadius() throws Exception {
        // The setup book opens with the radius at 5km, and clicking its 2.5km preset sends a /rtp
        // menu command carrying a token.
        String out = run(false, "Steve: /rtp admin setup radius radius=5km\n!click Steve [2.5km]\n");

        assertTrue(out.contains("[book Steve p1] Radius: 5km (5000 blocks)"), out);
        // The token must be 24 lowercase hex characters, and redeeming it must set the radius to
        // 2500 blocks.
        assertTrue(out.matches("(?s).*\\[click Steve\\] /rtp menu [0-9a-f]{24}\n.*Radius: 2\\.5km \\(2500 blocks\\).*"), out);
    }

    @Test
    void movingDuringTheDelayCancelsTheTeleport() throws Exception {
        // The move comes before the delay has run out, so the 80 ticks end in a cancellation
        // instead of a teleport.
        String out = run(false, "Steve: /rtp\n!move Steve 3 80 3\n!tick 80\n");

        assertTrue(out.contains("[to Steve] Teleport cancelled."), out);
        assertFalse(out.contains("[teleport Steve]"), out);
    }

    @Test
    void damageRightAfterLandingIsCancelledAndLaterNot() throws Exception {
        // After 50 ticks Steve has landed, so the first hit is cancelled; 100 ticks later the same
        // hit lands.
        String out = run(false, "!join Alex\nSteve: /rtp\n!tick 50\n!damage Steve 3 ENTITY_ATTACK Alex\n!tick 100\n!damage Steve 3 ENTITY_ATTACK Alex\n");

        // 3 damage taken from 20 health leaves the 17.0 that the pattern expects.
        assertTrue(out.matches("(?s).*\\[teleport Steve\\].*\\[damage Steve\\] cancelled\n.*\\[damage Steve\\] 3\\.0, health 17\\.0.*"), out);
    }

    @Test
    void docsOnAFreshStartFindThePageOnTheCooldown() throws Exception {
        String out = run(false, "Steve: /rtp docs cooldown\n");

        assertTrue(out.contains("[to Steve] Configuration files (configuration.md"), out);
    }

    @Test
    void worldStoringLcaRegionFilesGetsTheLcaStorage() throws Exception {
        Files.createDirectories(dir.resolve("world/region"));
        // This .lca file in world/region alone must make the start attach the LCA storage.
        Files.write(dir.resolve("world/region/r.0.0.lca"), new byte[8192]);

        String out = run(false, "!tick 1\n");

        assertTrue(out.contains("world world stores .lca region files; LCA storage attached"), out);
        assertFalse(out.contains("[SEVERE]"), out);
    }

    @Test
    void aCancelledTimerStopsItsSchedulerTaskOnBukkitAndFolia() {
        // The same steps run once with Bukkit scheduling and once with Folia scheduling.
        for (boolean folia : new boolean[]{false, true}) {
            Server server = new Server(folia, dir.toFile(), Logger.getLogger("RTP"));
            Bukkit.setServer(server);
            try {
                JavaPlugin plugin = HostPlugins.create("RTP", dir.resolve("plugins").toFile());
                server.getPluginManager().addPlugin(plugin);
                server.getPluginManager().enablePlugin(plugin);
                TaskScheduler scheduler = new BukkitPluginServerAccessor(plugin).scheduler().orElseThrow();
                // The pending-task count before the timer starts is the baseline that the
                // cancelled timer must return to.
                int pending = server.getTaskEngine().getPendingTasks().size();
                AtomicInteger runs = new AtomicInteger();
                TaskHandle timer = scheduler.runSyncTimer(runs::incrementAndGet, 1, 1);
                for (int i = 0; i < 5; i++) server.tick();
                timer.cancel();
                int ran = runs.get();
                // Five more ticks after cancel must not raise the run count captured in ran.
                for (int i = 0; i < 5; i++) server.tick();

                assertTrue(ran > 0, "folia=" + folia);
                assertEquals(ran, runs.get(), "folia=" + folia);
                // The cancelled timer must leave no scheduler task behind on either host.
                assertEquals(pending, server.getTaskEngine().getPendingTasks().size(), "folia=" + folia);
            } finally {
                server.shutdown();
                // Bukkit.setServer is global, so clearing it lets the next pass, and later tests,
                // install their own server.
                Bukkit.setServer(null);
            }
        }
    }

    @Test
    void foliaTeleportsThroughRegionSchedulersAndDisablesCleanly() throws Exception {
        String out = run(true, "Steve: /rtp\n!tick 80\n");

        // The Folia start is reported as wired (folia), and the teleport must still complete
        // through that scheduling.
        assertTrue(out.contains("wired (folia)"), out);
        assertTrue(out.contains("[to Steve] Teleported to"), out);
        assertTrue(out.contains("onDisable EXIT -- plugin disabled"), out);
        assertFalse(out.contains("[SEVERE]"), out);
    }
}
