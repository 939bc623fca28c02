// Stand-in runner base (not a real loader or server): the host's part shared by the Fabric and
// NeoForge stand-in runners. It loads the mods (subclass), builds the stand-in server with generated
// levels, fires command registration and server start, joins the players, then ticks the server at
// 20 TPS on its own thread while the main thread reads standard input (from the end of the first tick):
//   <player>: /cmd args   a player runs a command (player: text chats)
//   /cmd args             the console runs a command
//   join <name> | quit <name>   a player joins or leaves
//   wait <ticks>          lets the server run that many ticks
//   # comment, blank lines ignored
// After each line it waits until the server has been idle (no queued tasks, no work in the common
// fork-join pool) for --settle ticks, or at most five times --settle ticks. At end of input the
// server stops (stopping event, players leave, stopped event).
// Options: --player <name> (repeatable), --op <name> (writes ops.json), --seed <n>, --settle <ticks>,
// --dir <folder> (the server's folder; the working directory by default).
package stubs.mc;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class HostRunner {
    protected MinecraftServer server;
    private final List<String> joinNames = new ArrayList<>();
    private final List<String> opNames = new ArrayList<>();
    private long seed = 1L;
    private int settleTicks = 20;
    private volatile boolean stopRequested;
    private volatile int idleTicks;
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();

    /** Finds and starts the mods (before the server exists). */
    protected abstract void loadMods() throws Exception;
    protected abstract void registerCommands(Commands commands);
    protected abstract void serverStarting();
    protected abstract void serverStarted();
    protected abstract void tickStart();
    protected abstract void tickEnd();
    protected abstract void playerJoined(ServerPlayer player);
    protected abstract void playerLeft(ServerPlayer player);
    protected abstract void serverStopping();
    protected abstract void serverStopped();
    protected void chunkLoaded(ServerLevel level, LevelChunk chunk, boolean newChunk) { }

    protected static void log(String line) { Hooks.print("[host] " + line); }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public final void run(String[] args) throws Exception {
        // The console prints what a logger lets through (the root logger stays at INFO; a mod may set its own).
        for (java.util.logging.Handler h : java.util.logging.Logger.getLogger("").getHandlers()) h.setLevel(java.util.logging.Level.ALL);
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--dir")) Hooks.serverDir = Path.of(args[i + 1]);
        Properties props = new Properties();
        Path propsFile = Hooks.serverDir.resolve("server.properties");
        if (Files.isRegularFile(propsFile)) {
            try (FileInputStream in = new FileInputStream(propsFile.toFile())) {
                props.load(in);
            }
            String s = props.getProperty("level-seed", "").trim();
            if (!s.isEmpty()) seed = parseSeed(s);
        }
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--player" -> joinNames.add(args[++i]);
                case "--op" -> opNames.add(args[++i]);
                case "--seed" -> seed = parseSeed(args[++i]);
                case "--settle" -> settleTicks = Integer.parseInt(args[++i]);
                case "--dir" -> i++;
                default -> throw new IllegalArgumentException("Unknown option " + args[i]
                        + " (use --player <name>, --op <name>, --seed <n>, --settle <ticks>, --dir <folder>)");
            }
        }
        loadMods();
        String levelName = props.getProperty("level-name", "world").trim();
        Path worldDir = Hooks.serverDir.resolve(levelName.isEmpty() ? "world" : levelName);
        Files.createDirectories(worldDir);
        server = new MinecraftServer(worldDir, seed);
        Hooks.chunkLoad = this::chunkLoaded;
        for (String op : opNames) server.getPlayerList().getOps().add(new GameProfile(offlineId(op), op), 4);
        registerCommands(server.getCommands());
        log("stand-in server " + MinecraftServer.VERSION + ", world '" + worldDir + "', seed " + seed);

        Thread thread = new Thread(this::serverMain, "Server thread");
        thread.start();
        started.get();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null && !stopRequested; ) handleLine(line.strip());
        }
        waitIdle(server.getTickCount());
        stopRequested = true;
        stopped.get();
    }

    private static long parseSeed(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ex) {
            return s.hashCode();
        }
    }

    private void serverMain() {
        try {
            server.start();
            serverStarting();
            serverStarted();
            for (String name : joinNames) join(name);
            log("server started; " + server.getPlayerList().getPlayerCount() + " player(s) online");
        } catch (Throwable t) {
            log("server start failed: " + t);
            t.printStackTrace();
            stopRequested = true;
            started.complete(null);
        }
        long next = System.nanoTime();
        while (!stopRequested) {
            int ran = 0;
            try {
                tickStart();
                ran += server.runTasks();
                server.tickServer();
                tickEnd();
                ran += server.runTasks();
            } catch (Throwable t) {
                log("exception in server tick " + server.getTickCount() + ": " + t);
                t.printStackTrace();
                ran++;
            }
            // Input is taken once the first tick has run, as a real server ticks before anyone can type.
            started.complete(null);
            boolean idle = ran == 0 && !server.hasQueuedTasks() && java.util.concurrent.ForkJoinPool.commonPool().isQuiescent();
            idleTicks = idle ? idleTicks + 1 : 0;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        try {
            log("stopping server");
            serverStopping();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) leave(p);
            server.halt();
            serverStopped();
            log("server stopped");
        } catch (Throwable t) {
            log("server stop failed: " + t);
            t.printStackTrace();
        } finally {
            stopped.complete(null);
        }
    }

    private void join(String name) {
        ServerPlayer player = server.getPlayerList().placeNewPlayer(new GameProfile(offlineId(name), name));
        log(name + " joined at " + player.level().dimension().identifier() + " " + player.position());
        playerJoined(player);
    }

    private void leave(ServerPlayer player) {
        playerLeft(player);
        server.getPlayerList().remove(player);
    }

    private void handleLine(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        Hooks.print("> " + line);
        String[] words = line.split("\\s+");
        if (words.length == 2 && words[0].equals("wait")) {
            int until = server.getTickCount() + Integer.parseInt(words[1]);
            while (server.getTickCount() < until && !stopRequested) Thread.sleep(10);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                dispatch(line, words);
            } catch (Throwable t) {
                log("line failed: " + t);
                t.printStackTrace();
            } finally {
                done.complete(null);
            }
        });
        done.get();
        waitIdle(server.getTickCount());
    }

    private void dispatch(String line, String[] words) {
        if (words.length == 2 && words[0].equals("join")) {
            if (server.getPlayerList().getPlayerByName(words[1]) == null) join(words[1]);
            return;
        }
        if (words.length == 2 && words[0].equals("quit")) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(words[1]);
            if (p != null) leave(p);
            return;
        }
        int colon = line.indexOf(':');
        if (!line.startsWith("/") && colon > 0 && line.substring(0, colon).matches("\\w{1,16}")) {
            String name = line.substring(0, colon);
            String rest = line.substring(colon + 1).strip();
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            if (player == null) {
                log("no player " + name + " online");
                return;
            }
            player.resetLastActionTime();
            if (rest.startsWith("/")) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
            else server.getPlayerList().broadcastSystemMessage(Component.literal("<" + name + "> " + rest), false);
            return;
        }
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /**
     * Waits until the server has run --settle ticks in a row with no queued work, or five times
     * --settle ticks in all: repeating timers keep a running server from ever being idle.
     */
    private void waitIdle(int fromTick) throws InterruptedException {
        while (!stopRequested && (server.getTickCount() < fromTick + settleTicks || idleTicks < settleTicks)) {
            if (server.getTickCount() >= fromTick + 5L * settleTicks) return;
            Thread.sleep(10);
        }
    }
}
