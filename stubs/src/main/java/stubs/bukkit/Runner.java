/* Stand-in host runner (Bukkit/Paper/Folia): does the server's part for the plug-in and nothing more. It loads each
 * plugin.yml (from --plugin jars or directories, else every plugin.yml on the class path), creates the plugin's
 * main class (a JavaPlugin) in its own class loader, calls onLoad, creates the worlds, enables the plugins, joins
 * the players given, then reads lines from standard input:
 *   Name: /cmd args      the player runs a command (console: just "/cmd args"); "Name: text" chats
 *   !event lines         fire server events (see HELP below)
 * Every line is echoed ("> line"); what players and the console are sent is printed ("[to Steve] ...",
 * "[console] ..."), so are teleports, titles, books and boss bars. After each line the server runs --settle ticks
 * (waiting for async tasks up to --tick-ms per tick); at the end of input the plugins are disabled and it stops. */
package stubs.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.event.world.TimeSkipEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

import net.md_5.bungee.api.chat.ClickEvent;

public final class Runner {
    static final String USAGE = """
            usage: stubs.bukkit.Runner [--plugin JAR|DIR]... [--plugins-dir DIR] [--data-folder DIR] [--world-dir DIR]
                   [--world NAME[:normal|nether|end]]... [--seed N] [--player NAME]... [--op NAME]... [--folia]
                   [--with Vault|PlaceholderAPI|NAME]... [--settle TICKS] [--tick-ms MS] [--live] [--log LEVEL]""";
    static final String HELP = """
            !tick [N]  !sleep MS  !join NAME [op]  !quit NAME  !kick NAME REASON  !death NAME [CAUSE]  !respawn NAME
            !move NAME X Y Z [WORLD]  !tp NAME X Y Z [WORLD]  !where NAME  !break NAME X Y Z  !interact NAME X Y Z [FACE]
            !damage NAME AMOUNT [CAUSE] [BY]  !bed NAME X Y Z  !wake NAME  !gamemode NAME MODE  !give NAME ITEM [N]
            !op NAME  !deop NAME  !perm NAME NODE [true|false]  !unperm NAME NODE  !tab NAME|console /CMD ARGS
            !world NAME [normal|nether|end] [SEED]  !unload WORLD  !skip WORLD TICKS  !time WORLD TICKS
            !block WORLD X Y Z  !setblock WORLD X Y Z DATA  !decay WORLD X Y Z  !grow WORLD X Y Z  !plugins  !help
            !click NAME TEXT (the command of TEXT in the book NAME opened last)  !load MS (each tick takes MS more; 0 ends)
            !money NAME [AMOUNT] (with Vault)  !papi NAME TEXT (with PlaceholderAPI)""";

    private final PrintStream out;
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final Map<Player, PermissionAttachment> runnerPerms = new java.util.HashMap<>();
    private Server server;
    private Plugin runnerPlugin;
    private int settle = 20;
    private long tickMs = 50;
    private TaskEngine.Task load;

    private Runner(PrintStream out) { this.out = out; }

    public static void main(String[] args) {
        System.exit(run(args, System.in, System.out));
    }

    /** Runs a whole server session; 0 when it ran to the end of input, 2 on bad arguments. */
    public static int run(String[] args, InputStream in, PrintStream out) {
        return new Runner(out).session(args, in);
    }

    private synchronized void println(String line) { out.println(line); out.flush(); }

    private int session(String[] argv, InputStream in) {
        List<String> pluginPaths = new ArrayList<>(), players = new ArrayList<>(), ops = new ArrayList<>();
        List<String> worlds = new ArrayList<>(), with = new ArrayList<>();
        File pluginsDir = new File("run/plugins"), worldDir = new File("run"), dataFolder = null;
        long seed = 12345L;
        boolean folia = false, live = false;
        Level level = Level.INFO;
        try {
            for (int i = 0; i < argv.length; i++) {
                String a = argv[i];
                switch (a) {
                    case "--plugin" -> pluginPaths.add(argv[++i]);
                    case "--plugins-dir" -> pluginsDir = new File(argv[++i]);
                    case "--data-folder" -> dataFolder = new File(argv[++i]);
                    case "--world-dir" -> worldDir = new File(argv[++i]);
                    case "--world" -> worlds.add(argv[++i]);
                    case "--seed" -> seed = Long.parseLong(argv[++i]);
                    case "--player" -> players.add(argv[++i]);
                    case "--op" -> ops.add(argv[++i]);
                    case "--folia" -> folia = true;
                    case "--with" -> with.add(argv[++i]);
                    case "--settle" -> settle = Integer.parseInt(argv[++i]);
                    case "--tick-ms" -> tickMs = Long.parseLong(argv[++i]);
                    case "--live" -> live = true;
                    case "--log" -> level = Level.parse(argv[++i].toUpperCase(Locale.ROOT));
                    default -> throw new IllegalArgumentException("unknown option " + a);
                }
            }
        } catch (RuntimeException e) {
            println(e.getMessage() + "\n" + USAGE);
            return 2;
        }
        Logger root = Logger.getLogger("");
        Handler[] rootHandlers = root.getHandlers();
        Level rootLevel = root.getLevel();
        Thread.UncaughtExceptionHandler uncaught = Thread.getDefaultUncaughtExceptionHandler();
        Logger log = setUpLogging(level);
        server = new Server(folia, worldDir, log);
        server.setOutput(this::println);
        Bukkit.setServer(server);
        try {
            List<JavaPlugin> hosted = new ArrayList<>();
            for (String name : with) hosted.add(HostPlugins.create(name, pluginsDir));
            for (JavaPlugin p : hosted) server.getPluginManager().addPlugin(p);
            List<JavaPlugin> loaded = loadPlugins(pluginPaths, pluginsDir, dataFolder, folia, log);
            if (worlds.isEmpty()) worlds.add("world");
            for (String w : worlds) {
                String[] p = w.split(":");
                server.createWorld(p[0], environment(p.length > 1 ? p[1] : "normal"), seed);
            }
            // Every plugin is enabled after the worlds exist, whereas Bukkit enables plugins
            // marked load: STARTUP before it creates the worlds.
            for (JavaPlugin p : hosted) server.getPluginManager().enablePlugin(p);
            for (JavaPlugin p : loaded) server.getPluginManager().enablePlugin(p);
            runnerPlugin = loaded.isEmpty() ? null : loaded.get(0);
            for (String name : players) server.join(name, false);
            for (String name : ops) server.join(name, true);
            ticks(settle);
            readLines(in, live);
            ticks(settle);
            server.getPluginManager().disablePlugins();
            println("[server] stopped");
            return 0;
        } finally {
            server.shutdown();
            Bukkit.setServer(null);
            for (PluginClassLoader l : loaders) {
                try { l.close(); } catch (java.io.IOException ignored) { }
            }
            for (Handler h : root.getHandlers()) root.removeHandler(h);
            for (Handler h : rootHandlers) root.addHandler(h);
            root.setLevel(rootLevel);
            Thread.setDefaultUncaughtExceptionHandler(uncaught);
        }
    }

    private Logger setUpLogging(Level level) {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        Handler h = new Handler() {
            @Override public void publish(LogRecord r) {
                if (!isLoggable(r)) return;
                println(getFormatter().format(r).stripTrailing());
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        };
        h.setFormatter(new Formatter() {
            @Override public String format(LogRecord r) {
                StringBuilder sb = new StringBuilder("[").append(r.getLevel().getName()).append("] ").append(formatMessage(r));
                if (r.getThrown() != null) {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                    sb.append('\n').append(sw);
                }
                return sb.toString();
            }
        });
        // The console prints what a logger lets through: --log sets the root level, a plug-in may set its own.
        h.setLevel(Level.ALL);
        root.addHandler(h);
        root.setLevel(level);
        Logger log = Logger.getLogger("StandInServer");
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> log.log(Level.SEVERE, "Exception in thread " + t.getName(), e));
        return log;
    }

    private static World.Environment environment(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "nether", "the_nether" -> World.Environment.NETHER;
            case "end", "the_end" -> World.Environment.THE_END;
            default -> World.Environment.NORMAL;
        };
    }

    // ---- plugins

    private List<JavaPlugin> loadPlugins(List<String> paths, File pluginsDir, File dataFolder, boolean folia, Logger log) {
        List<URL> roots = new ArrayList<>();
        try {
            if (paths.isEmpty()) {
                for (URL u : Collections.list(ClassLoader.getSystemClassLoader().getResources("plugin.yml"))) roots.add(rootOf(u));
            } else {
                for (String p : paths) roots.add(new File(p).getAbsoluteFile().toURI().toURL());
            }
        } catch (java.io.IOException e) {
            log.log(Level.SEVERE, "Could not list plugins", e);
        }
        Map<String, Object[]> found = new LinkedHashMap<>();
        for (URL root : roots) {
            try {
                PluginDescriptionFile d = describe(root);
                if (folia && !d.isFoliaSupported()) {
                    log.severe("Could not load plugin '" + d.getName() + "' as it is not marked as supporting Folia!");
                    continue;
                }
                found.put(d.getName(), new Object[]{d, root});
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load plugin at " + root, e);
            }
        }
        List<JavaPlugin> out = new ArrayList<>();
        for (String name : loadOrder(found, log)) {
            PluginDescriptionFile d = (PluginDescriptionFile) found.get(name)[0];
            URL root = (URL) found.get(name)[1];
            // Bukkit always puts the data folder at plugins/NAME; here --data-folder replaces it
            // only for the first plugin that loads.
            File folder = dataFolder != null && out.isEmpty() ? dataFolder : new File(pluginsDir, d.getName());
            try {
                File file = new File(root.toURI());
                PluginClassLoader loader = new PluginClassLoader(new URL[]{root}, Runner.class.getClassLoader(), d, folder, file);
                loaders.add(loader);
                Class<?> main = Class.forName(d.getMain(), true, loader);
                JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
                log.info("Loading " + d.getFullName());
                // onLoad runs as soon as each plugin is constructed, whereas Bukkit constructs all
                // the plugins first and then calls onLoad on each.
                plugin.onLoad();
                server.getPluginManager().addPlugin(plugin);
                out.add(plugin);
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                log.log(Level.SEVERE, "Error occurred while loading " + d.getFullName() + " (Is it up to date?)", cause);
            }
        }
        return out;
    }

    private static URL rootOf(URL pluginYml) throws java.net.MalformedURLException {
        String s = pluginYml.toString();
        if (s.startsWith("jar:")) return new URL(s.substring(4, s.indexOf("!/")));
        return new URL(s.substring(0, s.length() - "plugin.yml".length()));
    }

    private static PluginDescriptionFile describe(URL root) throws Exception {
        File f = new File(root.toURI());
        if (f.isDirectory()) {
            try (InputStream in = new java.io.FileInputStream(new File(f, "plugin.yml"))) {
                return new PluginDescriptionFile(in);
            }
        }
        try (JarFile jar = new JarFile(f)) {
            var e = jar.getJarEntry("plugin.yml");
            if (e == null) throw new java.io.FileNotFoundException("Jar does not contain plugin.yml: " + f);
            try (InputStream in = jar.getInputStream(e)) {
                return new PluginDescriptionFile(in);
            }
        }
    }

    /** Dependencies (depend, softdepend) before dependants; a missing hard dependency drops the plugin. */
    private static List<String> loadOrder(Map<String, Object[]> found, Logger log) {
        List<String> order = new ArrayList<>();
        List<String> left = new ArrayList<>(found.keySet());
        for (String n : new ArrayList<>(left)) {
            for (String dep : ((PluginDescriptionFile) found.get(n)[0]).getDepend()) {
                if (!found.containsKey(dep)) {
                    log.severe("Could not load plugin '" + n + "': Unknown/missing dependency plugins: [" + dep + "]");
                    left.remove(n);
                }
            }
        }
        while (!left.isEmpty()) {
            boolean progress = false;
            for (String n : new ArrayList<>(left)) {
                PluginDescriptionFile d = (PluginDescriptionFile) found.get(n)[0];
                // The loadbefore list is not read, unlike Bukkit, which also orders a plugin ahead
                // of the plugins it names there.
                List<String> needs = new ArrayList<>(d.getDepend());
                needs.addAll(d.getSoftDepend());
                if (needs.stream().noneMatch(left::contains) || needs.stream().allMatch(x -> !left.contains(x) || x.equals(n))) {
                    order.add(n);
                    left.remove(n);
                    progress = true;
                }
            }
            if (!progress) {
                log.severe("Circular plugin dependencies: " + left);
                order.addAll(left);
                break;
            }
        }
        return order;
    }

    // ---- ticking and input

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            server.getTaskEngine().awaitAsyncIdle(tickMs);
        }
    }

    private void readLines(InputStream in, boolean live) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String eof = new String("EOF");
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (java.io.IOException e) {
                println("[runner] input failed: " + e);
            } finally {
                lines.add(eof);
            }
        }, "StandIn Console Reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line;
            try {
                line = live ? lines.poll(50, TimeUnit.MILLISECONDS) : lines.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (line == null) {
                server.tick();
                continue;
            }
            if (line == eof) return;
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            println("> " + t);
            try {
                int extra = handle(t);
                ticks(Math.max(settle, extra));
            } catch (RuntimeException e) {
                println("[runner] " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }

    /** Handles one input line; returns the ticks it asks to run. */
    /** Runs the command line (leading slash) as the player would from chat. */
    private void playerCommand(Player p, String command) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, command);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) server.dispatchCommand(p, e.getMessage().substring(1));
    }

    /** The run-command click of the first book text containing {@code text} (the click a part inherits counts). */
    private static String bookClick(List<net.md_5.bungee.api.chat.BaseComponent> parts, ClickEvent inherited, String text) {
        for (net.md_5.bungee.api.chat.BaseComponent c : parts) {
            ClickEvent click = c.getClickEvent() != null ? c.getClickEvent() : inherited;
            if (c instanceof net.md_5.bungee.api.chat.TextComponent t && t.getText().contains(text)
                    && click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND) return click.getValue();
            String found = c.getExtra() == null ? null : bookClick(c.getExtra(), click, text);
            if (found != null) return found;
        }
        return null;
    }

    private int handle(String line) {
        if (line.startsWith("/")) {
            // Bukkit fires ServerCommandEvent before a console command runs; here the command is
            // dispatched without that event.
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return 0;
        }
        if (line.startsWith("!")) return event(line.substring(1).trim().split("\\s+"));
        int colon = line.indexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("expected '/cmd', 'Name: /cmd' or '!event' (try !help)");
        Player p = player(line.substring(0, colon).trim());
        String rest = line.substring(colon + 1).trim();
        if (rest.startsWith("/")) {
            playerCommand(p, rest);
        } else {
            // Chat is broadcast without the AsyncPlayerChatEvent that Bukkit fires first, so no
            // listener can change or cancel it.
            server.broadcastMessage("<" + p.getDisplayName() + "> " + rest);
        }
        return 0;
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    private World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("no world " + name);
        return w;
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static double d(String s) { return Double.parseDouble(s); }

    private int event(String[] a) {
        String op = a[0].toLowerCase(Locale.ROOT);
        switch (op) {
            case "help" -> println(HELP);
            case "tick" -> { return a.length > 1 ? i(a[1]) : 1; }
            case "sleep" -> {
                long end = System.currentTimeMillis() + Long.parseLong(a[1]);
                while (System.currentTimeMillis() < end) {
                    server.tick();
                    server.getTaskEngine().awaitAsyncIdle(tickMs);
                    try { Thread.sleep(Math.max(1, Math.min(50, end - System.currentTimeMillis()))); } catch (InterruptedException e) { return 0; }
                }
            }
            case "click" -> {
                Player p = player(a[1]);
                String text = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
                String command = null;
                if (p.getLastBook() != null) {
                    for (net.md_5.bungee.api.chat.BaseComponent[] page : p.getLastBook().spigot().getPages()) {
                        if (command == null) command = bookClick(Arrays.asList(page), null, text);
                    }
                }
                if (command == null) throw new IllegalArgumentException("no command to click at '" + text + "' in " + p.getName() + "'s book");
                println("[click " + p.getName() + "] " + command);
                playerCommand(p, command);
            }
            case "load" -> {
                if (load != null) load.cancel();
                long ms = Long.parseLong(a[1]);
                load = ms <= 0 ? null : server.getTaskEngine().schedule(null, () -> {
                    try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }, true, 1, 1, null, null);
            }
            case "join" -> server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(player(a[1]), null);
            case "kick" -> player(a[1]).kickPlayer(String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
            case "death" -> server.killPlayer(player(a[1]), a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : null);
            case "respawn" -> server.respawn(player(a[1]));
            case "move" -> {
                Player p = player(a[1]);
                Location to = new Location(a.length > 5 ? world(a[5]) : p.getWorld(), d(a[2]), d(a[3]), d(a[4]),
                        p.getLocation().getYaw(), p.getLocation().getPitch());
                PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
                server.getPluginManager().callEvent(e);
                if (e.isCancelled() || e.getTo() == null) println("[move " + p.getName() + "] cancelled");
                else {
                    World from = p.getWorld();
                    p.setLocation(e.getTo());
                    println(String.format(Locale.ROOT, "[move %s] %s %.1f %.1f %.1f", p.getName(), p.getWorld().getName(),
                            p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ()));
                    if (from != p.getWorld()) server.getPluginManager().callEvent(new org.bukkit.event.player.PlayerChangedWorldEvent(p, from));
                }
            }
            case "tp" -> {
                Player p = player(a[1]);
                Location to = new Location(a.length > 5 ? world(a[5]) : p.getWorld(), d(a[2]), d(a[3]), d(a[4]));
                if (server.isFolia()) p.teleportAsync(to, PlayerTeleportEvent.TeleportCause.COMMAND);
                else if (!p.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND)) println("[tp " + p.getName() + "] cancelled");
            }
            case "where" -> {
                Player p = player(a[1]);
                Location l = p.getLocation();
                println(String.format(Locale.ROOT, "[where %s] %s %.1f %.1f %.1f", p.getName(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ()));
            }
            case "break" -> {
                Player p = player(a[1]);
                Block b = p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                BlockBreakEvent e = new BlockBreakEvent(b, p);
                server.getPluginManager().callEvent(e);
                if (e.isCancelled()) println("[break " + p.getName() + "] cancelled");
                else {
                    println("[break " + p.getName() + "] " + b.getType().getKey() + " at " + b.getX() + " " + b.getY() + " " + b.getZ());
                    b.setType(Material.AIR);
                }
            }
            case "interact" -> {
                Player p = player(a[1]);
                Block b = p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                BlockFace face = a.length > 5 ? BlockFace.valueOf(a[5].toUpperCase(Locale.ROOT)) : BlockFace.UP;
                ItemStack hand = p.getInventory().getItem(p.getInventory().getHeldItemSlot());
                PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand, b, face, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(e);
                println("[interact " + p.getName() + "] " + (e.isCancelled() ? "cancelled" : b.getType().getKey().toString()));
            }
            case "damage" -> {
                Player p = player(a[1]);
                EntityDamageEvent.DamageCause cause = a.length > 3 ? EntityDamageEvent.DamageCause.valueOf(a[3].toUpperCase(Locale.ROOT))
                        : EntityDamageEvent.DamageCause.CUSTOM;
                Entity by = a.length > 4 ? player(a[4]) : null;
                EntityDamageEvent e = by != null ? new EntityDamageByEntityEvent(by, p, cause, d(a[2])) : new EntityDamageEvent(p, cause, d(a[2]));
                server.getPluginManager().callEvent(e);
                if (e.isCancelled()) println("[damage " + p.getName() + "] cancelled");
                else {
                    double h = Math.max(0, p.getHealth() - e.getFinalDamage());
                    println(String.format(Locale.ROOT, "[damage %s] %.1f, health %.1f", p.getName(), e.getFinalDamage(), h));
                    if (h <= 0) server.killPlayer(p, "was killed");
                    else p.setHealth(h);
                }
            }
            case "bed" -> {
                Player p = player(a[1]);
                Block bed = p.getWorld().getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                // The result is always OK here, whatever the block or the time, while the game
                // works it out from the bed and the time of day.
                PlayerBedEnterEvent e = new PlayerBedEnterEvent(p, bed, PlayerBedEnterEvent.BedEnterResult.OK);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) p.setSleeping(true);
                println("[bed " + p.getName() + "] " + (e.isCancelled() ? "cancelled" : "sleeping"));
            }
            case "wake" -> {
                Player p = player(a[1]);
                Location l = p.getLocation();
                PlayerBedLeaveEvent e = new PlayerBedLeaveEvent(p, l.getBlock(), true);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled() && p.isSleeping()) p.wakeup(e.shouldSetSpawnLocation());
                println("[wake " + p.getName() + "] " + (e.isCancelled() ? "cancelled" : "awake"));
            }
            case "gamemode" -> player(a[1]).setGameMode(GameMode.valueOf(a[2].toUpperCase(Locale.ROOT)));
            case "give" -> {
                Material m = Material.matchMaterial(a[2]);
                if (m == null) throw new IllegalArgumentException("unknown item " + a[2]);
                player(a[1]).getInventory().addItem(new ItemStack(m, a.length > 3 ? i(a[3]) : 1));
            }
            case "op" -> player(a[1]).setOp(true);
            case "deop" -> player(a[1]).setOp(false);
            case "perm", "unperm" -> {
                Player p = player(a[1]);
                if (runnerPlugin == null) throw new IllegalStateException("no plugin to hold the permission");
                PermissionAttachment att = runnerPerms.computeIfAbsent(p, k -> k.addAttachment(runnerPlugin));
                if (op.equals("perm")) att.setPermission(a[2], a.length <= 3 || Boolean.parseBoolean(a[3]));
                else att.unsetPermission(a[2]);
            }
            case "tab" -> {
                CommandSender s = a[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(a[1]);
                String rest = String.join(" ", Arrays.copyOfRange(a, 2, a.length));
                if (rest.startsWith("/")) rest = rest.substring(1);
                List<String> r = server.getCommandMap().tabComplete(s, rest);
                println("[tab " + s.getName() + "] " + (r == null ? "" : String.join(", ", r)));
            }
            case "world" -> server.createWorld(a[1], environment(a.length > 2 ? a[2] : "normal"),
                    a.length > 3 ? Long.parseLong(a[3]) : server.getWorlds().get(0).getSeed());
            case "unload" -> println("[unload " + a[1] + "] " + server.unloadWorld(world(a[1]), true));
            case "skip", "time" -> {
                World w = world(a[1]);
                TimeSkipEvent e = new TimeSkipEvent(w, op.equals("skip") ? TimeSkipEvent.SkipReason.NIGHT_SKIP
                        : TimeSkipEvent.SkipReason.COMMAND, Long.parseLong(a[2]));
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) w.setFullTime(w.getFullTime() + e.getSkipAmount());
                println("[time " + w.getName() + "] " + (e.isCancelled() ? "cancelled" : Long.toString(w.getTime())));
            }
            case "block" -> {
                Block b = world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                println("[block " + b.getWorld().getName() + " " + b.getX() + " " + b.getY() + " " + b.getZ() + "] "
                        + b.getBlockData().getAsString() + " " + b.getBiome().getKey());
            }
            case "setblock" -> world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4])).setBlockData(server.createBlockData(a[5]));
            case "decay" -> {
                Block b = world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                LeavesDecayEvent e = new LeavesDecayEvent(b);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) b.setType(Material.AIR);
                println("[decay] " + (e.isCancelled() ? "cancelled" : "decayed"));
            }
            case "grow" -> {
                World w = world(a[1]);
                Location l = new Location(w, i(a[2]), i(a[3]), i(a[4]));
                List<BlockState> blocks = new ArrayList<>();
                for (int y = 0; y < 4; y++) {
                    BlockState s = w.getBlockAt(l.getBlockX(), l.getBlockY() + y, l.getBlockZ()).getState();
                    s.setType(Material.OAK_LOG);
                    blocks.add(s);
                }
                BlockState top = w.getBlockAt(l.getBlockX(), l.getBlockY() + 4, l.getBlockZ()).getState();
                top.setType(Material.OAK_LEAVES);
                blocks.add(top);
                StructureGrowEvent e = new StructureGrowEvent(l, TreeType.TREE, false, null, blocks);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) for (BlockState s : e.getBlocks()) s.update(true);
                println("[grow] " + (e.isCancelled() ? "cancelled" : "grown"));
            }
            case "plugins" -> {
                List<String> names = new ArrayList<>();
                for (Plugin p : server.getPluginManager().getPlugins()) names.add((p.isEnabled() ? "" : "-") + p.getName());
                println("[plugins] " + String.join(", ", names));
            }
            case "money" -> {
                Player p = player(a[1]);
                net.milkbowl.vault.economy.Economy eco = server.getServicesManager().load(net.milkbowl.vault.economy.Economy.class);
                if (eco == null) throw new IllegalStateException("no economy (run with --with Vault)");
                if (a.length > 2 && eco instanceof HostPlugins.StandInEconomy s) s.setBalance(p, d(a[2]));
                println("[money " + p.getName() + "] " + eco.format(eco.getBalance(p)));
            }
            case "papi" -> println("[papi " + a[1] + "] " + me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(
                    player(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length))));
            default -> throw new IllegalArgumentException("unknown event line !" + op + " (try !help)");
        }
        return 0;
    }
}
