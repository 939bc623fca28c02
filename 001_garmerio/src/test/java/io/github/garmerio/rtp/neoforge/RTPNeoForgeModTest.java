/*
 * Runs the NeoForge mod end to end through a runner loaded in a fresh class loader. A typed script
 * goes in through System.in, while System.out and the RTP logger are captured. The assertions then
 * look for the teleport packets and message, the BIT table, the database file and a clean stop.
 * The global streams, the context class loader and the log handler are restored in finally
 * whatever happens.
 */
package io.github.garmerio.rtp.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod on the NeoForge stand-in host, driven through the runner with typed lines. */
class RTPNeoForgeModTest {
    @TempDir
    Path dir;

    @Test
    void teleportWithItsEffectTestAllAndCleanStop() throws Exception {
        String script = "Steve: /rtp\nwait 40\n/rtp test all\n";
        List<String> log = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream in = System.in;
        PrintStream out = System.out;
        // A handler on the java.util.logging logger named RTP collects its messages for the BIT
        // and stop assertions.
        Logger rtp = Logger.getLogger("RTP");
        // Its own class loader keeps the mod's static state (runtime, event bus, effects) away from the other tests.
        List<URL> path = new ArrayList<>();
        // surefire.test.class.path is read first, with java.class.path as the fallback when the
        // test runs outside Surefire.
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        // Points Log4j 2 at its simple context factory before the runner loads. This is a JVM-wide
        // system property, so it stays set after the test.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        // With the platform class loader as parent, no application class is shared with the test,
        // so the runner gets fresh copies of every class on the path.
        try (URLClassLoader loader = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            rtp.addHandler(handler);
            System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> runner = loader.loadClass("stubs.neoforge.NeoForgeRunner");
            // The runner is called through reflection because its class comes from the other
            // loader. The cast to Object passes the array as the single String[] argument instead
            // of spreading it as varargs.
            runner.getMethod("run", String[].class).invoke(runner.getConstructor().newInstance(),
                    (Object) new String[] {"--dir", dir.toString(), "--player", "Steve", "--op", "Steve", "--settle", "5"});
        } finally {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            System.setIn(in);
            System.setOut(out);
            rtp.removeHandler(handler);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // Searching only after Steve's echoed /rtp keeps startup output from satisfying the
        // checks. If the echo is missing, indexOf gives -1 and substring throws.
        String afterRtp = text.substring(text.indexOf("> Steve: /rtp"));

        // /rtp: the player is moved, hears the postteleport sound of definitions/effects/teleport.yml and is told.
        assertTrue(afterRtp.contains("Steve <- ClientboundPlayerPositionPacket[level=minecraft:overworld"), text);
        assertTrue(afterRtp.contains("Steve <- ClientboundSoundPacket[sound=minecraft:entity.enderman.teleport"), text);
        assertTrue(afterRtp.contains("[Steve] Teleported to"), text);
        // /rtp test all: the BIT table.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("&7[RTP bit]") && l.contains("&7component")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("&7[RTP bit]") && l.contains("&fevents") && l.contains("&aHEALTHY")), log.toString());
        // The configuration and database live in config/rtp of the server folder; stop was clean.
        assertTrue(Files.isRegularFile(dir.resolve("config/rtp/rtp.db")), text);
        assertTrue(log.contains("[RTP] stopped") && text.contains("[host] server stopped"), text + log);
    }
}
