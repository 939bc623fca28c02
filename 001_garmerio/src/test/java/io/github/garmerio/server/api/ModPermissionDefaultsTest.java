package io.github.garmerio.server.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Both mods with no permission mod: a player's rtp.* nodes take plugin.yml's defaults, so Alex (not
 * in ops.json) has the delay and the cooldown and no admin commands, while the op Steve keeps them.
 */
class ModPermissionDefaultsTest {
    /**
     * Both tests loop over these runners, so each check must hold on both hosts. The name also
     * picks the server folder in run.
     */
    private static final List<String> RUNNERS = List.of("stubs.fabric.FabricRunner", "stubs.neoforge.NeoForgeRunner");

    @TempDir
    Path dir;

    @Test
    void aPlayerWaitsTheDelayAndIsRefusedByTheCooldown() throws Exception {
        for (String runner : RUNNERS) {
            // Alex joins without op. The second /rtp comes after the wait, when the delay is over
            // but the cooldown is not.
            String text = run(runner, "join Alex\nAlex: /rtp\nwait 60\nAlex: /rtp\n");
            String first = section(text, "> Alex: /rtp\n", 0);
            // Searching from one past the first echo finds the second "> Alex: /rtp" line.
            String second = section(text, "> Alex: /rtp\n", text.indexOf("> Alex: /rtp\n") + 1);

            assertTrue(first.contains("[Alex] Teleporting in 2 seconds"), runner + "\n" + text);
            // Because of the delay, the move packet does not follow the command itself; it turns
            // up in the output of the wait.
            assertFalse(first.contains("Alex <- ClientboundPlayerPositionPacket"), runner + "\n" + text);
            assertTrue(section(text, "> wait 60\n", 0).contains("Alex <- ClientboundPlayerPositionPacket"), runner + "\n" + text);
            assertTrue(second.contains("[Alex] You can teleport again in"), runner + "\n" + text);
            assertFalse(second.contains("Alex <- ClientboundPlayerPositionPacket"), runner + "\n" + text);
        }
    }

    @Test
    void onlyTheOpRunsAdminSetupAndTest() throws Exception {
        for (String runner : RUNNERS) {
            String text = run(runner, "join Alex\nAlex: /rtp admin setup radius radius=100\nAlex: /rtp test\n"
                    + "Steve: /rtp admin setup radius radius=100\nSteve: /rtp test\n");

            String alexSetup = section(text, "> Alex: /rtp admin setup radius radius=100\n", 0);
            // Without the permission, Alex gets the dispatcher's incorrect-argument error, as if
            // the subcommand did not exist, and no setup book opens.
            assertTrue(alexSetup.contains("[Alex] Incorrect argument for command"), runner + "\n" + text);
            assertFalse(alexSetup.contains("Alex <- ClientboundOpenBookPacket"), runner + "\n" + text);
            assertTrue(section(text, "> Alex: /rtp test\n", 0).contains("[Alex] Incorrect argument for command"), runner + "\n" + text);
            assertTrue(section(text, "> Steve: /rtp admin setup radius radius=100\n", 0).contains("Steve <- ClientboundOpenBookPacket"), runner + "\n" + text);
            assertTrue(section(text, "> Steve: /rtp test\n", 0).contains("[Steve] test - built-in tests"), runner + "\n" + text);
        }
    }

    /** What the lines of {@code line}'s input print, up to the next input line. */
    private static String section(String text, String line, int from) {
        // Finds the echoed input at or after from. A missing line fails the test instead of going
        // on with -1.
        int start = text.indexOf(line, from);
        assertTrue(start >= 0, line + "\n" + text);
        // The section ends at the next "\n> ", the start of the next echoed input. For example,
        // with line "> A\n" at 0 in "> A\nx\n> B", the search starts at 3, finds index 5, and the
        // section is "x".
        int end = text.indexOf("\n> ", start + line.length() - 1);
        // When no input follows, the section runs to the end of the output.
        return text.substring(start + line.length(), end < 0 ? text.length() : end);
    }

    /** Runs the script on the runner with Steve online as the op, in a class loader of its own; what it printed. */
    private String run(String runnerClass, String script) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        try (URLClassLoader loader = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> runner = loader.loadClass(runnerClass);
            // Each runner gets its own folder under the temp dir, named after its class, so the
            // two hosts' files stay apart.
            runner.getMethod("run", String[].class).invoke(runner.getConstructor().newInstance(), (Object) new String[] {
                    "--dir", dir.resolve(runnerClass).toString(), "--player", "Steve", "--op", "Steve", "--settle", "2"});
        } finally {
            // These are restored even when the runner throws, since System.in, System.out and the
            // context class loader are shared by every test in the JVM.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }
}
