package io.github.garmerio.rtp.fabric.unobf;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod on the Fabric stand-in host, driven through the runner as a server would be. */
class RTPFabricModTest {
    @TempDir
    Path dir;

    @Test
    void startTeleportWithItsEffectTestAllAndStop() throws Exception {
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
        Logger rtp = Logger.getLogger("RTP");
        // A class loader of its own keeps the mod's static state (runtime, effects, events) out of the other tests.
        List<URL> path = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            path.add(new File(entry).toURI().toURL());
        }
        try (URLClassLoader loader = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            rtp.addHandler(handler);
            System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            Thread.currentThread().setContextClassLoader(loader);
            Class<?> runner = loader.loadClass("stubs.fabric.FabricRunner");
            runner.getMethod("run", String[].class).invoke(runner.getConstructor().newInstance(),
                    (Object) new String[] {"--dir", dir.toString(), "--player", "Steve", "--op", "Steve", "--settle", "5"});
        } finally {
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            System.setIn(in);
            System.setOut(out);
            rtp.removeHandler(handler);
        }
        String text = printed.toString(StandardCharsets.UTF_8);

        // /rtp: the player moves inside the default region (a circle of 128 chunks around 0,0, none within 8),
        // hears the postteleport sound of definitions/effects/teleport.yml and is told.
        Matcher move = Pattern.compile("Steve <- ClientboundPlayerPositionPacket\\[level=minecraft:overworld, x=(-?[0-9.]+), y=-?[0-9.]+, z=(-?[0-9.]+)")
                .matcher(text.substring(text.indexOf("> Steve: /rtp")));
        assertTrue(move.find(), text);
        double distance = Math.hypot(Double.parseDouble(move.group(1)), Double.parseDouble(move.group(2)));
        assertTrue(distance >= 8 * 16 - 16 && distance <= 128 * 16 + 16, text);
        assertTrue(text.contains("Steve <- ClientboundSoundPacket[sound=minecraft:entity.enderman.teleport"), text);
        assertTrue(text.contains("[Steve] Teleported to"), text);
        // /rtp test all: the BIT table, one row per component.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("&7[RTP bit]") && l.contains("&7component")), log.toString());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("&7[RTP bit]") && l.contains("&fscheduler") && l.contains("&aHEALTHY")), log.toString());
        // The configuration and the database were made in the server's folder, and stop was clean.
        assertTrue(Files.isRegularFile(dir.resolve("config/rtp/rtp.db")), text);
        assertTrue(log.contains("[RTP] stopped") && text.contains("[host] server stopped"), text + log);
        assertTrue(log.stream().noneMatch(l -> l.contains("failed")), log.toString());
    }
}
