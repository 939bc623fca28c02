/* Stand-in for Bukkit's org.bukkit.Server (host API for building and running the plug-in without a server): the
 * stand-in server itself. It holds the worlds, players, plugins, commands and schedulers, runs one tick at a
 * time when its runner says so (stubs.bukkit.Runner), and prints what players and the console are sent through
 * its output line sink. Paper's extras (TPS, MSPT, command map, region schedulers) are here too; with folia set
 * it presents a Folia server. */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

import stubs.bukkit.Chat;
import stubs.bukkit.StandInBlockData;
import stubs.bukkit.TaskEngine;

public class Server {
    private final boolean folia;
    private final File worldContainer;
    private final Logger logger;
    private final Thread mainThread = Thread.currentThread();
    private final TaskEngine engine = new TaskEngine();
    private final BukkitScheduler scheduler;
    private final GlobalRegionScheduler globalScheduler;
    private final RegionScheduler regionScheduler;
    private final AsyncScheduler asyncScheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Messenger messenger = new Messenger();
    private final StructureManager structureManager = new StructureManager();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final long[] tickNanos = new long[6000], tickEnds = new long[6000];
    private volatile Consumer<String> output = System.out::println;
    private int ticksRecorded;
    private int maxPlayers = 20;
    private volatile boolean stopping;

    public Server(boolean folia, File worldContainer, Logger logger) {
        this.folia = folia;
        this.worldContainer = worldContainer;
        this.logger = logger;
        this.scheduler = new BukkitScheduler(engine, folia);
        this.globalScheduler = new GlobalRegionScheduler(engine);
        this.regionScheduler = new RegionScheduler(engine);
        this.asyncScheduler = new AsyncScheduler(engine);
    }

    // ---- identity

    public String getName() { return folia ? "Folia" : "Paper"; }
    public String getVersion() { return "git-StandIn-" + getName() + " (MC: 1.21.4)"; }
    public Logger getLogger() { return logger; }
    public UnsafeValues getUnsafe() { return unsafe; }
    /**
     * Always 20 here, since nothing assigns maxPlayers; a real server takes the limit from its
     * settings.
     */
    public int getMaxPlayers() { return maxPlayers; }
    /**
     * Fixed at 10 in this stub, and the same value is handed to every world's tick; a real server
     * takes it from its settings.
     */
    public int getViewDistance() { return 10; }

    // ---- services

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public Messenger getMessenger() { return messenger; }
    public StructureManager getStructureManager() { return structureManager; }
    public SimpleCommandMap getCommandMap() { return commandMap; }
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }
    public RegionScheduler getRegionScheduler() { return regionScheduler; }
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /** Paper: re-sends the command tree to players (nothing to send here). */
    public void syncCommands() {}

    public PluginCommand getPluginCommand(String name) {
        Command c = commandMap.getCommand(name);
        return c instanceof PluginCommand pc ? pc : null;
    }

    /** Runs the command line (no leading slash) as the sender; unknown commands get the usual answer. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (folia && !isPrimaryThread()) throw new IllegalStateException("Dispatching command async");
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException ex) {
            logger.log(Level.SEVERE, "Command exception: " + commandLine, ex.getCause() != null ? ex.getCause() : ex);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    public int broadcastMessage(String message) {
        int n = 0;
        for (Player p : getOnlinePlayers()) { p.sendMessage(message); n++; }
        console.sendMessage(message);
        return n;
    }

    public BlockData createBlockData(String data) { return StandInBlockData.parse(data); }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return new BossBar(title, color, style, flags);
    }

    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        for (Player p : getOnlinePlayers()) p.sendPluginMessage(source, channel, message);
    }

    // ---- threads and ticks

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * Folia's ownership checks ignore the world, chunk, location or entity they are given in this
     * stub. Any call on the main thread counts as owning every region, and any other thread owns
     * none.
     */
    public boolean isGlobalTickThread() { return isPrimaryThread(); }
    public boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return isPrimaryThread(); }
    public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    public int getCurrentTick() { return (int) engine.getCurrentTick(); }

    /** Paper: ticks per second over the last 1, 5 and 15 minutes, from how long the ticks took (at most 20). */
    public synchronized double[] getTPS() {
        // The third figure reuses the 6000-tick window, because only 6000 tick times are kept. At
        // 20 ticks per second that covers at most the last 5 minutes, not Paper's 15.
        return new double[]{tps(1200), tps(6000), tps(6000)};
    }

    private double tps(int window) {
        double avg = average(window);
        // Paper measures the time between tick starts; here only each tick's own duration counts,
        // floored at 50 ms. So a mean of 20 ms still gives 20.0, a mean of 100 ms gives 10.0, and
        // no recorded ticks gives 20.0.
        return avg <= 0 ? 20.0 : Math.min(20.0, 1e9 / Math.max(50_000_000.0, avg));
    }

    private double average(int window) {
        int n = Math.min(window, Math.min(ticksRecorded, tickNanos.length));
        if (n == 0) return 0;
        double s = 0;
        for (int i = 0; i < n; i++) s += tickNanos[Math.floorMod(ticksRecorded - 1 - i, tickNanos.length)];
        return s / n;
    }

    /** Paper: mean milliseconds of the last 100 ticks. */
    public synchronized double getAverageTickTime() { return average(100) / 1e6; }

    /** Stand-in: the durations (ns) of the ticks that ended after the given System.nanoTime. */
    public synchronized long[] getTickDurationsSince(long sinceNanos) {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < Math.min(ticksRecorded, tickNanos.length); i++) {
            int k = Math.floorMod(ticksRecorded - 1 - i, tickNanos.length);
            if (tickEnds[k] < sinceNanos) break;
            out.add(tickNanos[k]);
        }
        return out.stream().mapToLong(Long::longValue).toArray();
    }

    /** Stand-in: whether this server presents Folia. */
    public boolean isFolia() { return folia; }

    /** Stand-in: the engine behind every scheduler. */
    public TaskEngine getTaskEngine() { return engine; }

    /** Stand-in: runs the task on the main thread at the next tick (server work, owned by no plugin). */
    public void runOnMainThread(Runnable task) { engine.schedule(null, task, true, 1, 0, null, null); }

    /** Stand-in: one tick: due tasks, then worlds and players. Main thread only. */
    public void tick() {
        if (!isPrimaryThread()) throw new IllegalStateException("tick off the main thread");
        long start = System.nanoTime();
        engine.tick();
        for (World w : getWorlds()) w.tick(engine.getCurrentTick(), getViewDistance());
        for (Player p : getOnlinePlayers()) p.tick();
        long end = System.nanoTime();
        synchronized (this) {
            int k = ticksRecorded % tickNanos.length;
            tickNanos[k] = end - start;
            tickEnds[k] = end;
            ticksRecorded++;
        }
    }

    /** Stand-in: where printed lines go. */
    public void setOutput(Consumer<String> output) { this.output = output; }

    /** Stand-in: prints one line of what the server shows (messages to players and console, teleports, ...). */
    public void print(String line) { output.accept(line); }

    /** Stand-in: marks the server as stopping and stops the task threads. */
    public void shutdown() {
        stopping = true;
        engine.shutdown();
    }

    // ---- worlds

    public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    public synchronized World getWorld(String name) {
        World w = worlds.get(name);
        if (w != null) return w;
        for (World x : worlds.values()) if (x.getName().equalsIgnoreCase(name)) return x;
        return null;
    }

    public synchronized World getWorld(UUID uid) {
        for (World w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }

    /** Stand-in: creates (or returns) a world; plugins hear WorldLoadEvent. */
    public World createWorld(String name, World.Environment environment, long seed) {
        World w;
        synchronized (this) {
            w = worlds.get(name);
            if (w != null) return w;
            w = new World(name, environment, seed, new File(worldContainer, name));
            worlds.put(name, w);
        }
        pluginManager.callEvent(new WorldLoadEvent(w));
        return w;
    }

    /** Unloads a world without players, unless a plugin cancels WorldUnloadEvent. */
    public boolean unloadWorld(World world, boolean save) {
        // The save argument is ignored in this stub: nothing is written, whereas Bukkit saves the
        // world's chunks first when it is true.
        if (world == null || !world.getPlayers().isEmpty() || getWorlds().indexOf(world) == 0) return false;
        WorldUnloadEvent e = new WorldUnloadEvent(world);
        pluginManager.callEvent(e);
        if (e.isCancelled()) return false;
        synchronized (this) { worlds.remove(world.getName()); }
        return true;
    }

    // ---- players

    public synchronized Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public synchronized Player getPlayer(UUID id) { return online.get(id); }

    public synchronized Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * A UUID never seen here gives an offline player with a null name, and that player can never
     * be made an operator.
     */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = known.get(id);
        return p != null ? p : new Unknown(id, null);
    }

    /** Stand-in: a player connects: placed where they left, or at the first world's spawn; PlayerJoinEvent. */
    public Player join(String name, boolean op) {
        if (getPlayerExact(name) != null) return getPlayerExact(name);
        Player p = null;
        for (Player k : known.values()) if (k.getName().equals(name)) p = k;
        if (p == null) p = new Player(name, getWorlds().get(0).getSpawnLocation());
        if (p.getWorld() == null || getWorld(p.getWorld().getUID()) == null) p.setLocation(getWorlds().get(0).getSpawnLocation());
        p.setOp(p.isOp() || op);
        p.setLocation(p.getLocation());
        synchronized (this) {
            known.put(p.getUniqueId(), p);
            online.put(p.getUniqueId(), p);
        }
        p.setOnline(true);
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null && !e.getJoinMessage().isEmpty()) broadcastMessage(e.getJoinMessage());
        return p;
    }

    /** Stand-in: a player leaves (reason given for a kick); PlayerQuitEvent, then the entity is removed. */
    public void quit(Player p, String kickReason) {
        if (!p.isOnline()) return;
        if (kickReason != null) print("[kick " + p.getName() + "] " + Chat.plain(kickReason));
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00a7e" + p.getName() + " left the game");
        pluginManager.callEvent(e);
        synchronized (this) { online.remove(p.getUniqueId()); }
        p.setOnline(false);
        if (e.getQuitMessage() != null && !e.getQuitMessage().isEmpty()) broadcastMessage(e.getQuitMessage());
    }

    /** Stand-in: the player dies: PlayerDeathEvent, then the inventory drops unless kept. */
    public void killPlayer(Player p, String cause) {
        if (p.isDead()) return;
        p.setDead(true);
        p.setHealth(0);
        p.setStatistic(Statistic.DEATHS, p.getStatistic(Statistic.DEATHS) + 1);
        p.setStatistic(Statistic.TIME_SINCE_DEATH, 0);
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack s : p.getInventory().getContents()) if (s != null) drops.add(s);
        PlayerDeathEvent e = new PlayerDeathEvent(p, drops, 0, p.getName() + (cause != null ? " " + cause : " died"));
        pluginManager.callEvent(e);
        if (!e.getKeepInventory()) {
            p.getInventory().clear();
            for (ItemStack s : e.getDrops()) p.getWorld().dropItemNaturally(p.getLocation(), s);
        }
        if (e.getDeathMessage() != null && !e.getDeathMessage().isEmpty()) broadcastMessage(e.getDeathMessage());
    }

    /** Stand-in: a dead player respawns at the bed spawn or the first world's spawn (as PlayerRespawnEvent leaves it). */
    public void respawn(Player p) {
        if (!p.isDead()) return;
        Location bed = p.getBedSpawnLocation();
        Location to = bed != null ? bed : getWorlds().get(0).getSpawnLocation();
        PlayerRespawnEvent e = new PlayerRespawnEvent(p, to, bed != null);
        pluginManager.callEvent(e);
        World from = p.getWorld();
        p.setDead(false);
        p.setLocation(e.getRespawnLocation());
        print(String.format(Locale.ROOT, "[respawn %s] %s %.1f %.1f %.1f", p.getName(), p.getWorld().getName(),
                p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ()));
        if (from != p.getWorld()) pluginManager.callEvent(new org.bukkit.event.player.PlayerChangedWorldEvent(p, from));
    }

    // ---- console and unknown players

    private final class Console implements ConsoleCommandSender {
        private final PermissibleBase perm = new PermissibleBase(this);

        Console() { perm.setOp(true); }

        @Override public void sendMessage(String message) {
            if (message == null) return;
            for (String line : message.split("\n", -1)) print("[console] " + Chat.plain(line));
        }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
        @Override public boolean isPermissionSet(String name) { return perm.isPermissionSet(name); }
        @Override public boolean hasPermission(String name) { return perm.hasPermission(name); }
        @Override public PermissionAttachment addAttachment(Plugin plugin) { return perm.addAttachment(plugin); }
        @Override public boolean removeAttachment(PermissionAttachment a) { return perm.removeAttachment(a); }
        @Override public java.util.Set<PermissionAttachmentInfo> getEffectivePermissions() { return perm.getEffectivePermissions(); }
    }

    private record Unknown(UUID id, String name) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public Player getPlayer() { return null; }
        @Override public boolean hasPlayedBefore() { return false; }
        @Override public Location getBedSpawnLocation() { return null; }
        @Override public boolean isOp() { return false; }
        /**
         * Ignores the value, so an unknown player stays a non-operator, while Bukkit's offline
         * players can be opped this way.
         */
        @Override public void setOp(boolean value) {}
    }
}
