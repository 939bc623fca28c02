/*
 * Adapts a shared server abstraction to Bukkit, Paper and Folia, so platform-neutral code can
 * schedule work, read and write world and chunk data, place blocks and structures, message
 * players, register commands and track player sleep state. Most calls on Folia go through
 * reflective region, entity, global or async schedulers, and fall back to the Bukkit scheduler or
 * to running inline when those can't be reached. Reads that must run on the thread owning a chunk
 * or entity either return null or a sentinel, or serve values from the per-world and per-player
 * caches, which the owning thread refreshes later. The world-event hook feeds player join, quit
 * and sleep events back into those caches through two callbacks bound in every constructor. A
 * plugin must be bound, by constructor or by bindPlugin, before scheduling, command registration
 * or messaging channels do anything.
 */
package io.github.garmerio.rtp.bukkitplatform.server;

import io.github.garmerio.commandsapi.common.CommandsAPI;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.effectsapi.bukkit.BukkitHandles;
import io.github.garmerio.server.api.BlockPos3i;
import io.github.garmerio.server.api.BookMenuSpec;
import io.github.garmerio.server.api.CallerLocation;
import io.github.garmerio.server.api.PlayerLifecycleHook;
import io.github.garmerio.server.api.PlayerSleepSnapshot;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;
import io.github.garmerio.server.api.TaggedItemSpec;
import io.github.garmerio.server.api.TaskHandle;
import io.github.garmerio.server.api.TaskScheduler;
import io.github.garmerio.server.api.WeatherState;
import io.github.garmerio.server.api.WorldEventHook;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.structure.Structure;

public class BukkitPluginServerAccessor implements ServerAccessor {
    /**
     * Owning plugin; null until a plugin-taking constructor or bindPlugin supplies one, and most
     * scheduling paths silently do nothing while it is null.
     */
    protected Plugin plugin;
    /**
     * Default namespace for NamespacedKeys given without a colon; derived from the plugin name
     * with '_' replaced by '-', or "rtp" when there is none.
     */
    protected String namespace;
    /**
     * Lazily computed major version from getServerIntVersion; stays null until the first call,
     * then is reused.
     */
    protected Integer intVersion;
    protected final BukkitWorldEventHook worldEventHook = new BukkitWorldEventHook();
    /**
     * Guards registerEvents so the hook is registered with Bukkit at most once per accessor.
     */
    private boolean worldEventHookRegistered;
    /**
     * Parsed BlockData keyed by the exact block-data string, so repeated placements of the same
     * string skip Bukkit parsing; the cached instance is handed to every caller that uses that
     * string.
     */
    private final java.util.Map<String, BlockData> blockDataCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Resolved NamespacedKeys keyed by the raw key string, as passed by chunk-data and item-tag
     * callers.
     */
    private final java.util.Map<String, NamespacedKey> keyCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last time of day read or set per world name, served when the world is unloaded or the read
     * throws.
     */
    private final java.util.Map<String, Long> lastWorldTimeCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last full world time per world name, filled the same way as the time-of-day cache.
     */
    private final java.util.Map<String, Long> lastWorldFullTimeCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last weather read per world name; getWeather falls back to it when the world is unloaded or
     * the read fails.
     */
    private final java.util.Map<String, WeatherState> lastWeatherCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Newest sleep snapshot per player, written only by recordPlayerSleepSnapshotOnEntityThread or
     * the getWorldPlayers placeholder and dropped by clearPlayerCaches on the hook's callback.
     */
    private final java.util.Map<java.util.UUID, io.github.garmerio.server.api.PlayerSleepSnapshot> playerSleepSnapshotCache = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Last known block position per player, refreshed from the owning thread so callers on other
     * Folia regions can still get an answer.
     */
    private final java.util.Map<java.util.UUID, io.github.garmerio.server.api.CallerLocation> callerLocationCache = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Plugin-less constructor for subclasses: it leaves default bindings uninstalled and expects
     * bindPlugin to be called later.
     */
    protected BukkitPluginServerAccessor() {
        this.plugin = null;
        this.namespace = "rtp";
        // The hook calls back into these two methods to record a snapshot on the entity thread or
        // drop a player's cached state; without this binding both per-player caches would only
        // fill through direct calls.
        this.worldEventHook.bindSleepSnapshotHooks(this::recordPlayerSleepSnapshotOnEntityThread, this::clearPlayerCaches);
    }

    public BukkitPluginServerAccessor(JavaPlugin plugin) {
        this((Plugin) plugin);
    }

    public BukkitPluginServerAccessor(Plugin plugin) {
        // Example: a plugin named "Better_RTP" gives the namespace "better-rtp".
        this(plugin, plugin != null ? plugin.getName().toLowerCase(Locale.ROOT).replace('_', '-') : "rtp");
    }

    public BukkitPluginServerAccessor(JavaPlugin plugin, String namespace) {
        this((Plugin) plugin, namespace);
    }

    public BukkitPluginServerAccessor(Plugin plugin, String namespace) {
        this.plugin = plugin;
        // A null or blank namespace falls back to "rtp", so namespacedKey always has a usable
        // default.
        this.namespace = namespace != null && !namespace.isBlank() ? namespace : "rtp";
        this.worldEventHook.bindSleepSnapshotHooks(this::recordPlayerSleepSnapshotOnEntityThread, this::clearPlayerCaches);
        // Plugin-taking constructors install default bindings but don't call registerEvents; that
        // must be called separately for the world-event hook to receive events.
        installDefaultBindings();
    }

    private void installDefaultBindings() {
        // Only the first accessor constructed becomes the global one; later instances leave an
        // existing binding alone.
        if (ServerAccessors.get() == null) {
            ServerAccessors.set(this);
        }
        // Routes CommandsAPI messages through sendMessage with error=false, so unstyled text gets
        // the green prefix; again only set when no sink exists yet.
        if (CommandsAPI.getMessageSink() == null) {
            CommandsAPI.setMessageSink((callerId, rawTemplate) -> sendMessage(callerId, rawTemplate, false));
        }
    }

    @SuppressWarnings("unused")
    protected final void bindPlugin(Plugin bukkitPlugin) {
        // Unlike the constructors, bindPlugin also registers events, and a blank plugin name keeps
        // the current namespace instead of resetting it to "rtp".
        this.plugin = bukkitPlugin;
        if (bukkitPlugin != null) {
            String name = bukkitPlugin.getName();
            if (name != null && !name.isBlank()) {
                this.namespace = name.toLowerCase(Locale.ROOT).replace('_', '-');
            }
            registerEvents();
        }
    }

    /**
     * Register the world-event hook and initialize the EffectsAPI Bukkit
     * runtime with this plugin. Called by {@link #bindPlugin}; does nothing
     * without a plugin or once the hook is already registered.
     */
    @SuppressWarnings("unused")
    public void registerEvents() {
        // Returns early without a plugin, so calling this before bindPlugin is harmless and a
        // later bindPlugin still registers.
        if (plugin == null || worldEventHookRegistered) {
            return;
        }
        worldEventHook.register(plugin);
        // The flag is set before EffectsAPI initialisation, so a failure there is logged once and
        // never retried by a second call.
        worldEventHookRegistered = true;
        try {
            io.github.garmerio.effectsapi.EffectsAPI.init(plugin);
            io.github.garmerio.effectsapi.bukkit.BukkitEffectsInitializer.registerAll();
        } catch (RuntimeException ex) {
            logger().log(Level.WARNING, "BukkitEffectsInitializer registration failed", ex);
        }
    }

    @Override
    public String getServerVersion() {
        return Bukkit.getVersion();
    }

    @Override
    public String getPlatform() {
        // Reports "paper" for every non-Folia server, including plain Bukkit or Spigot builds.
        return isFolia() ? "folia" : "paper";
    }

    @Override
    public Integer getServerIntVersion() {
        // Scans the version text for the first matching "1_NN" or "1.NN" marker; for example a
        // string ending in "(MC: 1.20.4)" yields 20.
        if (intVersion == null) {
            String v = getServerVersion();
            if (v == null) {
                // A null version string is treated as 21, while an unrecognised non-null one falls
                // to 13 below.
                intVersion = 21;
            } else if (v.contains("1_13") || v.contains("1.13")) {
                intVersion = 13;
            } else if (v.contains("1_14") || v.contains("1.14")) {
                intVersion = 14;
            } else if (v.contains("1_15") || v.contains("1.15")) {
                intVersion = 15;
            } else if (v.contains("1_16") || v.contains("1.16")) {
                intVersion = 16;
            } else if (v.contains("1_17") || v.contains("1.17")) {
                intVersion = 17;
            } else if (v.contains("1_18") || v.contains("1.18")) {
                intVersion = 18;
            } else if (v.contains("1_19") || v.contains("1.19")) {
                intVersion = 19;
            } else if (v.contains("1_20") || v.contains("1.20")) {
                intVersion = 20;
            } else if (v.contains("1_21") || v.contains("1.21")) {
                intVersion = 21;
            } else if (v.contains("26_") || v.contains("26.")) {
                intVersion = 26;
            } else {
                intVersion = 13;
            }
        }
        return intVersion;
    }

    @Override
    public void log(Level level, String message) {
        logger().log(level, message);
    }

    @Override
    public void log(Level level, String message, Throwable throwable) {
        logger().log(level, message, throwable);
    }

    @Override
    public Logger logger() {
        // Falls back to the global Bukkit logger so logging still works on a plugin-less accessor.
        return plugin != null ? plugin.getLogger() : Bukkit.getLogger();
    }

    @Override
    public File getPluginDirectory() {
        // Without a plugin the data directory is the process working directory.
        return plugin != null ? plugin.getDataFolder() : new File(".");
    }

    @Override
    public Path getRootFolder() {
        return getPluginDirectory().toPath();
    }

    @Override
    public WorldEventHook getWorldEventHook() {
        return worldEventHook;
    }

    @Override
    public PlayerLifecycleHook getPlayerLifecycleHook() {
        return worldEventHook.playerLifecycleHook();
    }

    @Override
    public Object wrapEffectPlayer(Object player) {
        // Accepts either a Bukkit Player or the UUID of an online player; anything else, including
        // an offline UUID, yields null.
        if (player instanceof Player bukkitPlayer) {
            return BukkitHandles.getInstance().wrapPlayer(bukkitPlayer);
        }
        if (player instanceof java.util.UUID playerId) {
            Player resolved = Bukkit.getPlayer(playerId);
            if (resolved != null) {
                return BukkitHandles.getInstance().wrapPlayer(resolved);
            }
        }
        return null;
    }

    @Override
    public java.nio.file.Path getWorldFolder(String worldName) {
        // For a loaded world the folder is widened to the enclosing level folder that holds
        // datapacks, because a dimension folder can sit below it.
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            java.nio.file.Path worldFolder = world.getWorldFolder().toPath();
            return resolveLevelFolder(worldFolder);
        }
        // For an unloaded world the name is tried as a path relative to the working directory, and
        // null is returned when no such directory exists.
        File folder = new File(worldName);
        if (folder.exists() && folder.isDirectory()) {
            return folder.toPath();
        }
        return null;
    }

    /**
     * Walk up from the world folder at most eight hops and return the first
     * directory that contains a {@code datapacks} subfolder; falls back to the
     * world folder itself.
     */
    private static java.nio.file.Path resolveLevelFolder(java.nio.file.Path worldFolder) {
        java.nio.file.Path current = worldFolder;
        // At most eight parent hops, stopping early at the filesystem root, where getParent
        // returns null.
        for (int i = 0; i < 8 && current != null; i++) {
            if (new java.io.File(current.toFile(), "datapacks").isDirectory()) {
                return current;
            }
            current = current.getParent();
        }
        return worldFolder;
    }

    @Override
    public List<String> getWorldNames() {
        // Builds a fresh copy each call and wraps it read-only, so callers can't mutate it and
        // later world loads don't show up in it.
        List<String> names = new java.util.ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            names.add(w.getName());
        }
        return java.util.Collections.unmodifiableList(names);
    }

    @Override
    public java.util.Set<String> getOnlinePlayerNames() {
        // Same snapshot approach as getWorldNames; duplicate names collapse in the set.
        java.util.Set<String> out = new java.util.HashSet<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            out.add(p.getName());
        }
        return java.util.Collections.unmodifiableSet(out);
    }

    /**
     * Handles of repeating tasks keyed by the runnable given to scheduleRepeatingTask, so timer
     * handles can cancel the scheduled task underneath.
     */
    private static final java.util.Map<Runnable, Object> repeatingTaskHandles = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Moving average of the time between runs of a one-tick repeating task, in nanoseconds; it
     * starts at 50 ms, which getTPS turns into 20 TPS.
     */
    private volatile double sampledTickIntervalNanos = 50_000_000.0;
    /**
     * Moving average of how long one instrumented run took, starting at 0.5 ms; getMSPT falls back
     * to it when no server figure is available.
     */
    private volatile double sampledWorkDurationNanos = 500_000.0;

    @Override
    public void scheduleRepeatingTask(Runnable task, long delayTicks, long periodTicks) {
        // A null plugin or task is ignored without error, so callers can't tell the task was never
        // scheduled.
        if (plugin == null || task == null) {
            return;
        }
        // Delay and period are raised to at least one tick; for example a period of 0 becomes 1
        // and is then instrumented.
        long safeDelay = Math.max(1L, delayTicks);
        long safePeriod = Math.max(1L, periodTicks);
        // Only every-tick tasks are wrapped, because only they give a tick interval that can be
        // read as TPS; slower tasks run unwrapped and don't change the samples.
        // Wall-clock start of this task's previous run; Long.MIN_VALUE marks that no run has
        // happened yet, so the first run records no interval.
        AtomicLong lastTickWallNanos = new AtomicLong(Long.MIN_VALUE);
        Runnable instrumented = safePeriod == 1L
            ? () -> {
                long start = System.nanoTime();
                // getAndSet publishes this run's start and fetches this task's previous one
                // atomically.
                long prev = lastTickWallNanos.getAndSet(start);
                if (prev != Long.MIN_VALUE) {
                    long delta = start - prev;
                    // Intervals of zero, negative, or over 500 ms are dropped so a pause or stall
                    // doesn't skew the average.
                    if (delta > 0L && delta <= 500_000_000L) {
                        // Exponential moving average with weight 1/100: with the average at 50 ms
                        // and a 60 ms gap it moves to 50.1 ms.
                        sampledTickIntervalNanos += (delta - sampledTickIntervalNanos) / 100.0;
                    }
                }
                try {
                    task.run();
                } finally {
                    // Measured in finally so a task that throws still counts; the exception itself
                    // still propagates to the scheduler.
                    long elapsed = Math.max(0L, System.nanoTime() - start);
                    // Weight 1/40 reacts faster than the interval average: a 2 ms run against a
                    // 0.5 ms average moves it to 0.5375 ms.
                    sampledWorkDurationNanos += (elapsed - sampledWorkDurationNanos) / 40.0;
                }
            }
            : task;
        // The Folia global fixed-rate scheduler is tried first whenever it is reachable
        // reflectively; the Bukkit timer is used only when that attempt fails.
        if (!scheduleFoliaGlobalRepeating(plugin, instrumented, safeDelay, safePeriod)) {
            repeatingTaskHandles.put(instrumented, Bukkit.getScheduler().runTaskTimer(plugin, instrumented, safeDelay, safePeriod));
        }
        Object handle = repeatingTaskHandles.remove(instrumented);
        if (handle != null) {
            repeatingTaskHandles.put(task, handle);
        }
    }

    private static void cancelRepeatingTask(Runnable scheduled) {
        Object handle = repeatingTaskHandles.remove(scheduled);
        if (handle instanceof org.bukkit.scheduler.BukkitTask bukkitTask) {
            bukkitTask.cancel();
        } else if (handle != null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask").getMethod("cancel").invoke(handle);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    @Override
    public Optional<TaskScheduler> scheduler() {
        // Without a plugin no scheduler is offered, so callers must handle an empty Optional.
        if (plugin == null) {
            return Optional.empty();
        }
        return Optional.of(new TaskScheduler() {
            @Override
            public TaskHandle runAsync(Runnable task) {
                if (task == null) {
                    return noopTaskHandle();
                }
                // A disabled plugin can't schedule tasks with Bukkit, so the task runs inline on
                // the caller's thread instead.
                if (!plugin.isEnabled()) {
                    task.run();
                    return noopTaskHandle();
                }
                // On Folia, use the async scheduler instead of the Bukkit scheduler.
                if (isFolia()) {
                    // When the Folia async dispatch fails, control falls through to the Bukkit
                    // async scheduler below.
                    if (scheduleFoliaAsyncOneShot(plugin, task)) {
                        return noopTaskHandle();
                    }
                }
                // If the Bukkit dispatch throws, the task runs inline on the caller's thread
                // rather than being lost.
                try {
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
                } catch (RuntimeException ex) {
                    logger().log(Level.WARNING, "Async task dispatch fallback", ex);
                    task.run();
                }
                return noopTaskHandle();
            }

            @Override
            public TaskHandle runSync(Runnable task) {
                // A null task is skipped, but a handle is returned either way; the handle never
                // affects a task already run or queued.
                if (task != null) {
                    runOnGlobalRegionOrMain(task);
                }
                return noopTaskHandle();
            }

            @Override
            public TaskHandle runSyncTimer(Runnable task, long delayTicks, long periodTicks) {
                // A disabled plugin gets a handle whose task never runs.
                if (task == null || !plugin.isEnabled()) {
                    return noopTaskHandle();
                }
                // Cancelling sets this flag and cancels the underlying repeating task; a run that
                // still fires returns at once.
                AtomicBoolean cancelled = new AtomicBoolean(false);
                Runnable guarded = () -> {
                    if (cancelled.get()) return;
                    task.run();
                };
                // A one-tick period goes through the instrumented wrapper, so this timer also
                // feeds the TPS and MSPT samples.
                scheduleRepeatingTask(guarded, delayTicks, periodTicks);
                return new TaskHandle() {
                    @Override public void cancel() { cancelled.set(true); cancelRepeatingTask(guarded); }
                    @Override public boolean isCancelled() { return cancelled.get(); }
                };
            }

            @Override
            public TaskHandle runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
                if (task == null || !plugin.isEnabled()) {
                    return noopTaskHandle();
                }
                AtomicBoolean cancelled = new AtomicBoolean(false);
                Runnable guarded = () -> {
                    if (cancelled.get()) return;
                    // Each tick the repeating task on the sync side hands one run of the task to
                    // runAsync, so a slow task can overlap its next run.
                    runAsync(task);
                };
                scheduleRepeatingTask(guarded, delayTicks, periodTicks);
                return new TaskHandle() {
                    @Override public void cancel() { cancelled.set(true); cancelRepeatingTask(guarded); }
                    @Override public boolean isCancelled() { return cancelled.get(); }
                };
            }

            @Override
            public boolean isPrimaryThread() {
                return BukkitPluginServerAccessor.this.isPrimaryThread();
            }
        });
    }

    /**
     * Each handle has its own flag, so cancelling one has no effect on others or on the task it
     * was returned for.
     */
    private static TaskHandle noopTaskHandle() {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        return new TaskHandle() {
            @Override public void cancel() { cancelled.set(true); }
            @Override public boolean isCancelled() { return cancelled.get(); }
        };
    }

    @Override
    public boolean isPrimaryThread() {
        // On Folia the global tick thread counts as primary; the probe is reflective so non-Folia
        // builds still load this class.
        if (isFolia()) {
            try {
                java.lang.reflect.Method m = Bukkit.class.getMethod("isGlobalTickThread");
                Object res = m.invoke(null);
                if (res instanceof Boolean b) return b;
            } catch (ReflectiveOperationException | RuntimeException ex) {
                logger().log(Level.FINE, "Folia global tick thread probe fallback", ex);
            }
        }
        // When Folia's probe fails or returns something other than a Boolean, the plain Bukkit
        // check is used.
        try {
            return Bukkit.isPrimaryThread();
        } catch (RuntimeException ex) {
            // A throwing Bukkit check is answered with true, so callers run work inline rather
            // than rescheduling it.
            return true;
        }
    }

    @Override
    public double getTPS(int ticks) {
        // Off Folia, use `Server#getTPS()` (a `double[]` of sliding-window
        // averages) when available and pick an index from the requested window.
        // Otherwise estimate from the sampled tick interval of our own scheduler stream.
        if (!isFolia()) {
            try {
                java.lang.reflect.Method getTps = Bukkit.getServer().getClass().getMethod("getTPS");
                Object raw = getTps.invoke(Bukkit.getServer());
                if (raw instanceof double[] tps && tps.length > 0) {
                    // Window choice: 600 ticks or more picks index 2, 100 to 599 picks index 1,
                    // fewer picks index 0; each index is clamped to the array length, so a
                    // one-element array always gives index 0.
                    int idx = (ticks >= 600) ? Math.min(2, tps.length - 1)
                        : (ticks >= 100) ? Math.min(1, tps.length - 1)
                        : 0;
                    double val = tps[idx];
                    if (Double.isFinite(val) && val > 0.0) {
                        // Values are capped at 20, and non-finite or non-positive readings are
                        // ignored so the sampled estimate is used instead.
                        return Math.min(20.0, val);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                logger().log(Level.FINE, "Server#getTPS fallback to sampled interval", ex);
            }
        }
        // Example: an average interval of 55 ms gives 1e9 / 55e6 ≈ 18.2 TPS; with no every-tick
        // task running, the 50 ms seed gives 20.
        double interval = sampledTickIntervalNanos;
        if (interval > 0.0) {
            return Math.min(20.0, Math.max(0.0, 1_000_000_000.0 / interval));
        }
        return 20.0;
    }

    @Override
    public double getMSPT() {
        // On non-Folia servers the reflective average tick time is preferred; a negative or
        // non-finite reading falls through to the sampled duration.
        if (!isFolia()) {
            try {
                java.lang.reflect.Method getAvg = Bukkit.getServer().getClass().getMethod("getAverageTickTime");
                Object raw = getAvg.invoke(Bukkit.getServer());
                if (raw instanceof Number n) {
                    double mspt = n.doubleValue();
                    if (Double.isFinite(mspt) && mspt >= 0.0) {
                        return mspt;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                logger().log(Level.FINE, "Server#getAverageTickTime fallback to sampled duration", ex);
            }
        } else {
            // Folia: read the current region's tick report; otherwise fall back
            // to the work duration sampled by our scheduler stream.
            double foliaMspt = readFoliaRegionMspt();
            if (foliaMspt > 0.0) {
                return foliaMspt;
            }
        }
        // Converts the sampled nanoseconds to milliseconds; the seed value 500,000 ns reports 0.5
        // ms.
        return Math.max(0.0, sampledWorkDurationNanos / 1_000_000.0);
    }

    /**
     * Read the current region's MSPT average off Folia's
     * {@code TickRegionScheduler} via reflection. Returns {@code -1} when it
     * is unavailable and the caller falls back to sampled timing.
     */
    private double readFoliaRegionMspt() {
        // Each step of the chain is looked up by name, so any missing method or null link ends in
        // the catch or an early -1.
        try {
            Class<?> trs = Class.forName("io.papermc.paper.threadedregions.TickRegionScheduler");
            Object currentRegion = trs.getMethod("getCurrentRegion").invoke(null);
            if (currentRegion == null) {
                return -1.0;
            }
            Object data = currentRegion.getClass().getMethod("getData").invoke(currentRegion);
            if (data == null) {
                return -1.0;
            }
            Object handle = data.getClass().getMethod("getRegionSchedulingHandle").invoke(data);
            if (handle == null) {
                return -1.0;
            }
            Object report = handle.getClass().getMethod("getTickReport5s", long.class)
                .invoke(handle, System.nanoTime());
            if (report == null) {
                return -1.0;
            }
            // timePerTickData().segmentAll().average() gives the per-tick time in nanoseconds.
            Object timePerTick = report.getClass().getMethod("timePerTickData").invoke(report);
            // A null timePerTick or segment throws NullPointerException here, which the
            // RuntimeException catch turns into -1.
            Object segAll = timePerTick.getClass().getMethod("segmentAll").invoke(timePerTick);
            Object avgNanos = segAll.getClass().getMethod("average").invoke(segAll);
            // A zero average counts as unavailable, so getMSPT falls back to sampled timing
            // instead of reporting 0 ms.
            if (avgNanos instanceof Number n && n.doubleValue() > 0.0) {
                return n.doubleValue() / 1_000_000.0;
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            logger().log(Level.FINE, "Folia TickRegionScheduler report fallback", ex);
        }
        return -1.0;
    }

    @Override
    public void scheduleDelayedTask(String worldName, int chunkX, int chunkZ, Runnable task, long delayTicks) {
        if (task == null) {
            return;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return;
        }
        // A zero or negative delay means "as soon as possible": the task runs synchronously when
        // this thread already owns the chunk, and otherwise is queued.
        if (delayTicks <= 0L) {
            // Running inline here means the caller sees the task's effects before this method
            // returns.
            if (isOwnedByCurrentRegion(world, chunkX, chunkZ)) {
                task.run();
            } else if (plugin != null && !scheduleFoliaRegion(plugin, world, chunkX, chunkZ, task, 0L)) {
                Bukkit.getScheduler().runTask(plugin, task);
            }
            return;
        }
        // Positive delays always go through a scheduler even when this thread owns the chunk, so
        // the delay is kept.
        if (plugin != null && !scheduleFoliaRegion(plugin, world, chunkX, chunkZ, task, delayTicks)) {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    @Override
    public String getBiomeKey(String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        return BukkitWorldEventHook.readBiomeKey(world, x, y, z);
    }

    private NamespacedKey namespacedKey(String key) {
        // Examples: "minecraft:foo" becomes namespace "minecraft", key "foo"; "foo" becomes the
        // accessor namespace with key "foo".
        return keyCache.computeIfAbsent(key, k -> {
            int colon = k.indexOf(':');
            // Requiring the colon past index 0 means a leading colon isn't treated as a separator
            // and the whole string becomes the key.
            if (colon > 0) {
                return new NamespacedKey(k.substring(0, colon), k.substring(colon + 1));
            }
            // If NamespacedKey rejects the key, computeIfAbsent stores nothing and the exception
            // reaches the caller.
            return new NamespacedKey(namespace, k);
        });
    }

    @Override
    public String getChunkData(String worldName, int chunkX, int chunkZ, String key) {
        World world = Bukkit.getWorld(worldName);
        if (world == null || key == null) return null;
        // Reads never load chunks or hop threads: an unowned or unloaded chunk gives null, the
        // same as a missing key.
        if (!isOwnedByCurrentRegion(world, chunkX, chunkZ) || !world.isChunkLoaded(chunkX, chunkZ)) {
            return null;
        }
        // Data is stored as a string in the chunk's persistent data container under the resolved
        // key.
        return readChunkPdcLoaded(world, chunkX, chunkZ, namespacedKey(key));
    }

    @Override
    public void setChunkData(String worldName, int chunkX, int chunkZ, String key, String data) {
        World world = Bukkit.getWorld(worldName);
        if (world == null || key == null) return;
        NamespacedKey nsKey = namespacedKey(key);
        // On the owning thread an unloaded chunk means the write is silently dropped rather than
        // loading the chunk.
        if (isOwnedByCurrentRegion(world, chunkX, chunkZ)) {
            if (world.isChunkLoaded(chunkX, chunkZ)) {
                writeChunkPdcLoaded(world, chunkX, chunkZ, nsKey, data);
            }
        } else {
            // Off-thread writes are handed to the owning region with no delay and re-check that
            // the chunk is loaded when they run.
            scheduleDelayedTask(worldName, chunkX, chunkZ, () -> {
                if (world.isChunkLoaded(chunkX, chunkZ)) {
                    writeChunkPdcLoaded(world, chunkX, chunkZ, nsKey, data);
                }
            }, 0L);
        }
    }

    @Override
    public void updateChunkData(String worldName, int chunkX, int chunkZ, String key, UnaryOperator<String> updater) {
        World world = Bukkit.getWorld(worldName);
        if (world == null || key == null) return;
        NamespacedKey nsKey = namespacedKey(key);
        // The read and write happen in one task on the owning thread, so no other write to this
        // chunk lands between them.
        if (isOwnedByCurrentRegion(world, chunkX, chunkZ)) {
            if (!world.isChunkLoaded(chunkX, chunkZ)) return;
            // The updater receives null when the key is absent; returning null or an empty string
            // removes the key.
            String current = readChunkPdcLoaded(world, chunkX, chunkZ, nsKey);
            writeChunkPdcLoaded(world, chunkX, chunkZ, nsKey, updater.apply(current));
        } else {
            // Same read-modify-write, deferred to the owning region; callers get no result and no
            // signal when it runs or is skipped.
            scheduleDelayedTask(worldName, chunkX, chunkZ, () -> {
                if (!world.isChunkLoaded(chunkX, chunkZ)) return;
                String current = readChunkPdcLoaded(world, chunkX, chunkZ, nsKey);
                writeChunkPdcLoaded(world, chunkX, chunkZ, nsKey, updater.apply(current));
            }, 0L);
        }
    }

    private static String readChunkPdcLoaded(World world, int chunkX, int chunkZ, NamespacedKey key) {
        // Callers must have checked ownership and that the chunk is loaded; getChunkAt would
        // otherwise load or touch an unowned chunk.
        return world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private static void writeChunkPdcLoaded(World world, int chunkX, int chunkZ, NamespacedKey key, String data) {
        PersistentDataContainer pdc = world.getChunkAt(chunkX, chunkZ).getPersistentDataContainer();
        // Null or empty data deletes the key, so the container never holds an empty string here.
        if (data == null || data.isEmpty()) {
            pdc.remove(key);
        } else {
            pdc.set(key, PersistentDataType.STRING, data);
        }
    }

    @Override
    public boolean isReplaceable(String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return false;
        // Arithmetic shift floors toward negative infinity: x = -1 gives chunk -1 and x = 17 gives
        // chunk 1.
        int cx = x >> 4, cz = z >> 4;
        if (!isOwnedByCurrentRegion(world, cx, cz) || !world.isChunkLoaded(cx, cz)) return false;
        Material type = world.getBlockAt(x, y, z).getType();
        // Air and any non-solid material count as replaceable; an unowned or unloaded chunk above
        // returns false, so unknown terrain is never reported as free.
        if (type.isAir() || !type.isSolid()) return true;
        String name = type.name();
        // Solid blocks still count when their enum name marks leaves, saplings, or the SNOW layer
        // material.
        return name.endsWith("_LEAVES") || name.endsWith("_SAPLING") || name.equals("SNOW");
    }

    @Override
    public String getBlockState(String worldName, int x, int y, int z) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        int cx = x >> 4, cz = z >> 4;
        // Returns the namespaced material key when available, or the enum name; null means the
        // world, ownership or chunk check failed.
        if (!isOwnedByCurrentRegion(world, cx, cz) || !world.isChunkLoaded(cx, cz)) return null;
        return BukkitWorldEventHook.readKeyedOrName(world.getBlockAt(x, y, z).getType());
    }

    @Override
    public int getHighestBlockY(String worldName, int x, int z) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return Integer.MIN_VALUE;
        int cx = x >> 4, cz = z >> 4;
        // Integer.MIN_VALUE is the sentinel for an unloaded world, an unowned chunk or an unloaded
        // chunk; callers must check it before using the height.
        if (!isOwnedByCurrentRegion(world, cx, cz) || !world.isChunkLoaded(cx, cz)) return Integer.MIN_VALUE;
        return world.getHighestBlockYAt(x, z);
    }

    @Override
    public int getMinHeight(String worldName) {
        World world = Bukkit.getWorld(worldName);
        // An unloaded world reports -64 rather than failing.
        return world != null ? world.getMinHeight() : -64;
    }

    @Override
    public boolean isChunkLoaded(String worldName, int chunkX, int chunkZ) {
        World world = Bukkit.getWorld(worldName);
        return world != null && world.isChunkLoaded(chunkX, chunkZ);
    }

    @Override
    public boolean placeStructure(String worldName, int x, int y, int z, String structureKey) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return false;
        }
        // fromString returns null for strings it can't parse, which ends the placement with false.
        NamespacedKey key = NamespacedKey.fromString(structureKey);
        if (key == null) {
            return false;
        }
        // A registered structure is preferred; otherwise loading it from the key is tried, and any
        // failure there counts as not found.
        Structure s = Bukkit.getStructureManager().getStructure(key);
        if (s == null) {
            try {
                s = Bukkit.getStructureManager().loadStructure(key);
            } catch (Exception ignored) {
                // structure not found
            }
        }
        if (s == null) {
            return false;
        }
        Location loc = new Location(world, x, y, z);
        // The structure is centred on x and z, but y is its base: a 7 by 9 footprint gives offsets
        // 3 and 4, so the origin is (x-3, y, z-4).
        int offsetX = s.getSize().getBlockX() / 2;
        int offsetZ = s.getSize().getBlockZ() / 2;
        Location origin = loc.clone().subtract(offsetX, 0, offsetZ);
        try {
            // Places with entities included, no rotation or mirroring, palette 0 and integrity
            // 1.0, so every block is placed.
            s.place(
                origin,
                true,
                StructureRotation.NONE,
                Mirror.NONE,
                0,
                1.0f,
                new java.util.Random()
            );
            return true;
        } catch (Exception ex) {
            logger().warning("Failed to place " + structureKey + ": " + ex.getMessage());
            return false;
        }
    }

    private BlockData getCachedBlockData(String data) {
        // A string that fails to parse throws out of computeIfAbsent and isn't cached, so it is
        // parsed again on each later attempt.
        return blockDataCache.computeIfAbsent(data, k -> {
            BlockData bd = Bukkit.createBlockData(k);
            // Leaves without explicit persistent or distance states are made non-persistent with
            // distance 1; an explicit state in the string is left as given.
            if (bd instanceof Leaves leaves) {
                if (!k.contains("persistent")) leaves.setPersistent(false);
                if (!k.contains("distance")) leaves.setDistance(1);
            }
            return bd;
        });
    }

    @Override
    public boolean setBlock(String worldName, int x, int y, int z, String blockData) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return false;
        }
        try {
            // No ownership or chunk-loaded check is made here, and physics is off, so neighbours
            // aren't updated by this placement.
            world.getBlockAt(x, y, z).setBlockData(getCachedBlockData(blockData), false);
            return true;
        } catch (Exception ex) {
            logger().warning("Failed to set block " + blockData + " at " + x + "," + y + "," + z + ": " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean setChunkBlocks(String worldName, int chunkX, int chunkZ, java.util.Map<BlockPos3i, String> blocks) {
        World world = Bukkit.getWorld(worldName);
        // An empty map is reported as failure, not as a trivially successful write.
        if (world == null || blocks == null || blocks.isEmpty()) {
            return false;
        }
        // When another thread owns the chunk the write is queued and true is returned at once; the
        // queued write's own outcome isn't reported.
        if (!isOwnedByCurrentRegion(world, chunkX, chunkZ)) {
            scheduleDelayedTask(worldName, chunkX, chunkZ, () -> applyChunkBlocksLoaded(world, chunkX, chunkZ, blocks), 0L);
            return true;
        }
        return applyChunkBlocksLoaded(world, chunkX, chunkZ, blocks);
    }

    private boolean applyChunkBlocksLoaded(World world, int chunkX, int chunkZ, java.util.Map<BlockPos3i, String> blocks) {
        // A chunk that isn't loaded is left alone, so the batch never forces a chunk load.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return false;
        }
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        // Air entries are skipped; only non-empty, valid block data is parsed and applied.
        List<BlockState> statesToUpdate = new java.util.ArrayList<>(blocks.size());
        try {
            for (java.util.Map.Entry<BlockPos3i, String> entry : blocks.entrySet()) {
                String data = entry.getValue();
                if (data == null) {
                    continue;
                }
                // Only the part before any '[' states list is compared, so "minecraft:air[foo]"
                // and "AIR" are both skipped; skipping air means existing blocks at those
                // positions are kept.
                String base = data.split("\\[")[0].toLowerCase(Locale.ROOT);
                if (base.equals("minecraft:air") || base.equals("minecraft:cave_air")
                    || base.equals("air") || base.equals("cave_air")) {
                    continue;
                }
                BlockData bd;
                try {
                    // A bad entry is logged and skipped while the rest of the batch continues.
                    bd = getCachedBlockData(data);
                } catch (Exception parseEx) {
                    logger().warning("Skipping invalid block data '" + data + "' in chunk " + chunkX + "," + chunkZ + ": " + parseEx.getMessage());
                    continue;
                }
                BlockPos3i pos = entry.getKey();
                // Masking with 15 maps world or chunk-local coordinates into this chunk: x = -3
                // becomes 13 and x = 35 becomes 3; y is used as given.
                BlockState state = chunk.getBlock(pos.x() & 15, pos.y(), pos.z() & 15).getState();
                state.setBlockData(bd);
                statesToUpdate.add(state);
            }
            // All states are prepared before any is applied, so an exception during preparation
            // applies nothing; updates are forced without physics.
            for (BlockState state : statesToUpdate) {
                state.update(true, false);
            }
            return true;
        } catch (Exception ex) {
            logger().warning("Failed to set batch of blocks in chunk " + chunkX + "," + chunkZ + ": " + ex.getMessage());
            return false;
        }
    }

    @Override
    public boolean giveItem(UUID fallbackPlayerId, String playerName, TaggedItemSpec spec) {
        if (spec == null) {
            return false;
        }
        // A non-blank name takes precedence and must match exactly; otherwise the UUID is used
        // unless it is the server's id, which never resolves to a player.
        Player target = (playerName != null && !playerName.isBlank())
            ? Bukkit.getPlayerExact(playerName)
            : (fallbackPlayerId != null && !fallbackPlayerId.equals(CommandsAPI.serverId))
                ? Bukkit.getPlayer(fallbackPlayerId)
                : null;
        if (target == null) {
            return false;
        }
        ItemStack stack = buildItemStack(spec);
        // Items that don't fit in the inventory are dropped at the player's feet instead of being
        // lost.
        target.getInventory().addItem(stack).values().forEach(leftover ->
            target.getWorld().dropItemNaturally(target.getLocation(), leftover)
        );
        return true;
    }

    @Override
    public void dropItem(String worldName, int x, int y, int z, TaggedItemSpec spec) {
        World world = Bukkit.getWorld(worldName);
        if (world == null || spec == null) {
            return;
        }
        // Adding 0.5 drops the item at the centre of the block rather than its corner.
        Location dropAt = new Location(world, x + 0.5D, y + 0.5D, z + 0.5D);
        // The amount is dropped in stacks no larger than the item's max stack size.
        ItemStack stack = buildItemStack(spec);
        int maxStack = Math.max(1, stack.getMaxStackSize());
        for (int remaining = stack.getAmount(); remaining > 0; remaining -= maxStack) {
            ItemStack part = stack.clone();
            part.setAmount(Math.min(remaining, maxStack));
            world.dropItemNaturally(dropAt, part);
        }
    }

    private ItemStack buildItemStack(TaggedItemSpec spec) {
        // An unrecognised item key falls back to an oak sapling instead of failing.
        Material mat = Material.matchMaterial(spec.itemKey());
        if (mat == null) {
            mat = Material.OAK_SAPLING;
        }
        // Amounts of zero or less become one item.
        ItemStack item = new ItemStack(mat, Math.max(1, spec.amount()));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The display name is prefixed with green; displayName and lore must be non-null,
            // since they are dereferenced directly.
            if (!spec.displayName().isBlank()) {
                meta.setDisplayName(ChatColor.GREEN + spec.displayName());
            }
            if (!spec.lore().isEmpty()) {
                java.util.ArrayList<String> loreLines = new java.util.ArrayList<>(spec.lore().size());
                for (int i = 0; i < spec.lore().size(); i++) {
                    ChatColor color = (i == 0) ? ChatColor.GRAY : ChatColor.DARK_GRAY;
                    loreLines.add(color + spec.lore().get(i));
                }
                meta.setLore(loreLines);
            }
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // Each custom tag is stored as a string under its resolved NamespacedKey, so tag keys
            // follow the same colon rule as chunk data.
            for (java.util.Map.Entry<String, String> tag : spec.customTags().entrySet()) {
                pdc.set(namespacedKey(tag.getKey()), PersistentDataType.STRING, tag.getValue());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    @Override
    public void sendMessage(UUID playerId, String message, boolean error) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // Any of '&', '§', '#' or '<' marks the text as already styled, so it is left untouched.
        boolean hasMarkup = message.indexOf('&') >= 0
            || message.indexOf('\u00a7') >= 0
            || message.indexOf('#') >= 0
            || message.indexOf('<') >= 0;
        // Example: "Teleported" becomes "&aTeleported", while an error "Failed" becomes
        // "&cFailed".
        String raw = hasMarkup ? message : (error ? "&c" : "&a") + message;
        if (Bukkit.getServer() == null) {
            return;
        }
        CommandSender targetSender;
        // An offline player or the server id sends to the console instead, so messages are never
        // dropped for lack of a player.
        if (playerId != null && !playerId.equals(CommandsAPI.serverId)) {
            Player p = Bukkit.getPlayer(playerId);
            targetSender = (p != null) ? p : Bukkit.getConsoleSender();
        } else {
            targetSender = Bukkit.getConsoleSender();
        }
        if (targetSender == null) {
            return;
        }
        deliverFormattedMessage(targetSender, raw);
    }

    /**
     * Deliver {@code raw} (MiniMessage tags or legacy {@code &}/{@code §}
     * colors) to {@code targetSender}. Players get the rendered
     * {@link BaseComponent} payload when the message contains tags; everything
     * else falls back to expanded legacy color codes.
     */
    private static void deliverFormattedMessage(CommandSender targetSender, String raw) {
        if (targetSender == null || raw == null || raw.isEmpty()) return;
        // Fast path: if the string contains nothing that looks like a tag,
        // hop straight to legacy chat output.
        if (raw.indexOf('<') < 0) {
            // Legacy path: colour shorthand is expanded first, then '&' codes are translated to
            // section signs.
            String expanded = io.github.garmerio.server.api.MiniMessageColorExpander.expand(raw);
            targetSender.sendMessage(ChatColor.translateAlternateColorCodes('&', expanded));
            return;
        }
        // Only players receive the rendered components; the console and other senders fall through
        // to the legacy path even when rendering works.
        try {
            BaseComponent[] rendered = io.github.garmerio.rtp.bukkitplatform.tools.MiniMessageRenderer.render(raw);
            // A rendering failure or a missing class is swallowed so the message still goes out as
            // legacy text.
            if (targetSender instanceof org.bukkit.entity.Player p && p.spigot() != null) {
                p.spigot().sendMessage(rendered);
                return;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Rendering unavailable — fall through to legacy.
        }
        String expanded = io.github.garmerio.server.api.MiniMessageColorExpander.expand(raw);
        targetSender.sendMessage(ChatColor.translateAlternateColorCodes('&', expanded));
    }

    @Override
    public boolean openBook(UUID playerId, BookMenuSpec book) {
        // The console and unknown callers can't open a book, so false tells the caller to use
        // another way to show it.
        if (playerId == null || playerId.equals(CommandsAPI.serverId) || book == null) {
            return false;
        }
        try {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return false;
            }
            ItemStack writtenBook = new ItemStack(Material.WRITTEN_BOOK, 1);
            ItemMeta rawMeta = writtenBook.getItemMeta();
            if (!(rawMeta instanceof BookMeta bookMeta)) {
                return false;
            }
            bookMeta.setTitle(ChatColor.translateAlternateColorCodes('&', book.title()));
            bookMeta.setAuthor(ChatColor.translateAlternateColorCodes('&', book.author()));
            // Title and author get '&' codes translated; each page becomes one component array
            // built from its lines.
            List<BaseComponent[]> pages = new java.util.ArrayList<>(Math.max(1, book.pages().size()));
            for (BookMenuSpec.Page page : book.pages()) {
                pages.add(toBungeePage(page));
            }
            // A book with no pages gets a single blank page.
            if (pages.isEmpty()) {
                pages.add(new BaseComponent[]{new TextComponent("")});
            }
            bookMeta.spigot().setPages(pages);
            writtenBook.setItemMeta(bookMeta);
            // The book is opened on the player's owning thread; true only means it was queued, not
            // that the client showed it.
            BukkitPluginServerAccessor.this.runOnEntityOrMain(player, () -> player.openBook(writtenBook));
            return true;
        } catch (RuntimeException | LinkageError ex) {
            logger().log(Level.FINE, "openBook fallback to interactive chat", ex);
            return false;
        }
    }

    @Override
    public void sendInteractiveLine(UUID playerId, BookMenuSpec.Line line) {
        if (line == null) {
            return;
        }
        // Plain text is prepared up front because the console and any failure path get it instead
        // of clickable components.
        String plainColored = ChatColor.translateAlternateColorCodes('&', line.plainText());
        // The server id or null sends only the plain text to the console.
        if (playerId == null || playerId.equals(CommandsAPI.serverId)) {
            if (Bukkit.getServer() != null && Bukkit.getConsoleSender() != null) {
                Bukkit.getConsoleSender().sendMessage(plainColored);
            }
            return;
        }
        Player player = Bukkit.getServer() != null ? Bukkit.getPlayer(playerId) : null;
        if (player == null) {
            if (Bukkit.getServer() != null && Bukkit.getConsoleSender() != null) {
                Bukkit.getConsoleSender().sendMessage(plainColored);
            }
            return;
        }
        try {
            // Chat lines pass false, so CHANGE_PAGE clicks are dropped; they only work inside
            // books.
            BaseComponent[] components = toBungeeLine(line, false);
            Player.Spigot spigot = player.spigot();
            if (spigot != null) {
                spigot.sendMessage(components);
                return;
            }
        } catch (RuntimeException | LinkageError ex) {
            logger().log(Level.FINE, "sendInteractiveLine fallback to plain text", ex);
        }
        player.sendMessage(plainColored);
    }

    private static BaseComponent[] toBungeePage(BookMenuSpec.Page page) {
        java.util.List<BaseComponent> out = new java.util.ArrayList<>();
        List<BookMenuSpec.Line> lines = page.lines();
        // Lines are joined with a newline component between them and none after the last.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.add(new TextComponent("\n"));
            }
            java.util.Collections.addAll(out, toBungeeLine(lines.get(i), true));
        }
        if (out.isEmpty()) {
            out.add(new TextComponent(""));
        }
        return out.toArray(new BaseComponent[0]);
    }

    private static BaseComponent[] toBungeeLine(BookMenuSpec.Line line, boolean allowChangePage) {
        java.util.List<BaseComponent> out = new java.util.ArrayList<>();
        for (BookMenuSpec.Fragment fragment : line.fragments()) {
            String colored = ChatColor.translateAlternateColorCodes('&', fragment.text());
            // A coloured fragment splits into several segments, so hover and click events must be
            // copied onto each one to cover the whole fragment.
            BaseComponent[] segs = TextComponent.fromLegacyText(colored);
            HoverEvent hoverEv = null;
            // Null or empty hover text adds no hover event.
            if (fragment.hover() != null && !fragment.hover().isEmpty()) {
                String hoverColored = ChatColor.translateAlternateColorCodes('&', fragment.hover());
                hoverEv = new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{new Text(TextComponent.fromLegacyText(hoverColored))});
            }
            ClickEvent clickEv = toBungeeClickEvent(fragment, allowChangePage);
            // All segments of one fragment share the same event objects.
            for (BaseComponent seg : segs) {
                if (hoverEv != null) {
                    seg.setHoverEvent(hoverEv);
                }
                if (clickEv != null) {
                    seg.setClickEvent(clickEv);
                }
                out.add(seg);
            }
        }
        if (out.isEmpty()) {
            out.add(new TextComponent(""));
        }
        return out.toArray(new BaseComponent[0]);
    }

    private static ClickEvent toBungeeClickEvent(BookMenuSpec.Fragment fragment, boolean allowChangePage) {
        // A missing action or value produces no click event at all.
        if (fragment.clickAction() == null || fragment.clickValue() == null) {
            return null;
        }
        switch (fragment.clickAction()) {
            case RUN_COMMAND -> {
                return new ClickEvent(ClickEvent.Action.RUN_COMMAND, fragment.clickValue());
            }
            case SUGGEST_COMMAND -> {
                return new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, fragment.clickValue());
            }
            case OPEN_URL -> {
                return new ClickEvent(ClickEvent.Action.OPEN_URL, fragment.clickValue());
            }
            case CHANGE_PAGE -> {
                if (!allowChangePage) {
                    return null;
                }
                int oneBased;
                try {
                    // The stored value is a zero-based page index and books count from one: "0"
                    // gives "1", "-5" gives "1", and a non-numeric value also gives "1".
                    oneBased = Math.max(1, Integer.parseInt(fragment.clickValue()) + 1);
                } catch (NumberFormatException ignored) {
                    oneBased = 1;
                }
                return new ClickEvent(ClickEvent.Action.CHANGE_PAGE, Integer.toString(oneBased));
            }
            case NONE -> {
                return null;
            }
            // Only reached for an action constant this switch does not list.
            default -> throw new IncompatibleClassChangeError();
        }
    }

    @Override
    public CallerLocation resolveCallerLocation(UUID callerId) {
        // The console and unknown callers have no location, so null is returned for them.
        if (callerId == null || callerId.equals(CommandsAPI.serverId)) {
            return null;
        }
        Player player = Bukkit.getPlayer(callerId);
        // An offline player gets the last cached location, which is null if none was ever
        // recorded.
        if (player == null) {
            // Player not online: hand back the last cached location, if any.
            return callerLocationCache.get(callerId);
        }
        // Folia requires entity-bound APIs to run on the entity's owning
        // region. Re-fire on the entity scheduler and return the last cached
        // location — the run on the owning thread refreshes the cache.
        if (!isEntityOwnedByCurrentRegion(player)) {
            // The deferred refresh records the player's own position, not the targeted block, so
            // the cache can differ from what an owning-thread call would return.
            runOnEntityOrMain(player, () -> {
                if (player.isOnline()) {
                    recordPlayerSleepSnapshotOnEntityThread(player, null);
                }
            });
            // The first call for a player on another region returns null, since the refresh only
            // lands later.
            return callerLocationCache.get(callerId);
        }
        Location playerLoc = player.getLocation();
        World world = playerLoc.getWorld();
        if (world == null) return callerLocationCache.get(callerId);
        Location base = playerLoc;
        int pcx = playerLoc.getBlockX() >> 4, pcz = playerLoc.getBlockZ() >> 4;
        // The target-block lookup is tried only when the player's own chunk is owned and loaded.
        if (isOwnedByCurrentRegion(world, pcx, pcz) && world.isChunkLoaded(pcx, pcz)) {
            try {
                // Looks at most 16 blocks along the player's line of sight.
                Block target = player.getTargetBlockExact(16);
                if (target != null) {
                    int tcx = target.getX() >> 4, tcz = target.getZ() >> 4;
                    if (isOwnedByCurrentRegion(world, tcx, tcz) && world.isChunkLoaded(tcx, tcz)) {
                        // The position one block above the targeted block is used, and only when
                        // that block's chunk is also owned and loaded.
                        base = target.getLocation().add(0, 1, 0);
                    }
                }
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Target block lookup fallback to player location", ex);
            }
        }
        // The result is cached so later off-thread calls can return it.
        CallerLocation resolved = new CallerLocation(world.getName(), base.getBlockX(), base.getBlockY(), base.getBlockZ());
        callerLocationCache.put(callerId, resolved);
        return resolved;
    }

    @Override
    public AutoCloseable registerCommands(Object rootCommand, BiConsumer<String, String> refused, String... aliases) {
        // Anything other than a TreeCommand is ignored without error.
        if (!(rootCommand instanceof TreeCommand command)) {
            return () -> { };
        }
        // Re-run here so the global accessor and message sink exist before commands can fire; it
        // changes nothing when they are already set.
        installDefaultBindings();
        Command wrapper = new Command(command.name()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                // When the command runs on the player's owning thread, the sender's snapshot and
                // cached location are refreshed first.
                if (sender instanceof Player player
                    && BukkitPluginServerAccessor.isEntityOwnedByCurrentRegion(player)) {
                    BukkitPluginServerAccessor.this.recordPlayerSleepSnapshotOnEntityThread(player, null);
                }
                // Non-player senders such as the console or command blocks run as the server id.
                UUID callerId = sender instanceof Player p ? p.getUniqueId() : CommandsAPI.serverId;
                java.util.function.Consumer<String> fallback =
                    (String msg) -> deliverFormattedMessage(sender, msg);
                // Chooses the message route for this caller, with direct delivery to the Bukkit
                // sender as the fallback.
                java.util.function.Consumer<String> messageMethod =
                    CommandsAPI.messageMethodFor(callerId, fallback);
                command.onCommand(
                    callerId,
                    sender::hasPermission,
                    messageMethod,
                    args
                );
                // Runs CommandsAPI's queued work right after the command so its effects aren't
                // left waiting.
                CommandsAPI.execute();
                // Always true, so Bukkit never prints the usage message; CommandsAPI reports
                // errors itself.
                return true;
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                if (sender instanceof Player player
                    && BukkitPluginServerAccessor.isEntityOwnedByCurrentRegion(player)) {
                    BukkitPluginServerAccessor.this.recordPlayerSleepSnapshotOnEntityThread(player, null);
                }
                UUID callerId = sender instanceof Player p ? p.getUniqueId() : CommandsAPI.serverId;
                java.util.List<String> result = command.onTabComplete(
                    callerId,
                    sender::hasPermission,
                    args
                );
                // A null completion list becomes empty, since Bukkit expects a list.
                return result != null ? result : java.util.Collections.emptyList();
            }
        };
        wrapper.setDescription(command.description());
        wrapper.setPermission(command.permission());
        if (aliases != null && aliases.length > 0) {
            wrapper.setAliases(java.util.List.of(aliases));
        }
        // This prefix lowercases the plugin name but keeps underscores, unlike the namespace; it
        // also forms the "prefix:name" label.
        String fallbackPrefix = plugin != null ? plugin.getName().toLowerCase(Locale.ROOT) : this.namespace;
        try {
            // The command map is reached reflectively, so it works on server classes that expose
            // getCommandMap without a shared interface.
            java.lang.reflect.Method getCommandMap = Bukkit.getServer().getClass().getMethod("getCommandMap");
            Object mapObj = getCommandMap.invoke(Bukkit.getServer());
            if (mapObj instanceof org.bukkit.command.CommandMap commandMap) {
                // A label another command holds stays its own; ours is then only "prefix:label".
                if (!commandMap.register(fallbackPrefix, wrapper) && refused != null) {
                    refused.accept(command.name(), "/" + command.name() + " belongs to another command");
                }
                for (String alias : refused == null || aliases == null ? new String[0] : aliases) {
                    if (!wrapper.getAliases().contains(alias)) refused.accept(alias, "/" + alias + " belongs to another command");
                }
            }
            try {
                // Resends the command tree to clients when the server has syncCommands; a missing
                // method is ignored.
                Bukkit.getServer().getClass().getMethod("syncCommands").invoke(Bukkit.getServer());
            } catch (Exception ignored) {
            }
            // Attached now and again one tick later; the dispatcher tree may not hold the command
            // until after registration, and a second pass only adds nodes that are missing.
            attachBrigadierSubcommands(command, fallbackPrefix);
            // Any failure up to this point is only logged, so the command may be missing without
            // the caller knowing.
            scheduleOneShotGlobal(() -> attachBrigadierSubcommands(command, fallbackPrefix), 1);
            return () -> {
                if (mapObj instanceof org.bukkit.command.SimpleCommandMap map) map.getKnownCommands().values().removeIf(wrapper::equals);
            };
        } catch (Exception ex) {
            logger().warning("Failed to register command '/" + command.name()
                + "': " + ex.getMessage());
        }
        return () -> { };
    }

    /**
     * Schedule a one-shot callback at least one tick later. On Folia routes
     * through the global region scheduler; otherwise (or if that fails) uses
     * {@code runTaskLater} on the Bukkit scheduler.
     */
    private void scheduleOneShotGlobal(Runnable task, long delayTicks) {
        // Nothing runs without a plugin or a task.
        if (plugin == null || task == null) return;
        if (isFolia()) {
            try {
                Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
                java.lang.reflect.Method runDelayed = scheduler.getClass()
                    .getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
                // Delays are raised to at least one tick; the Folia consumer ignores the task
                // object it receives.
                runDelayed.invoke(scheduler, plugin, (Consumer<Object>) t -> task.run(),
                    Math.max(1L, delayTicks));
                return;
            } catch (Exception ignored) {
            }
        }
        try {
            // A failure on the Bukkit scheduler is swallowed, so the task may never run.
            Bukkit.getScheduler().runTaskLater(plugin, task, Math.max(1L, delayTicks));
        } catch (Exception ignored) {
        }
    }

    /**
     * Reflective Brigadier hookup. If Brigadier or the server's dispatcher
     * can't be reached, this method silently no-ops and tab-completion falls
     * back to the flat {@code onTabComplete} path. Otherwise, for the command's
     * plain and prefixed labels under the dispatcher root, every subcommand of
     * {@code command} is grafted on as a nested {@code LiteralCommandNode}
     * sharing the parent's command and requirement.
     */
    private static void attachBrigadierSubcommands(TreeCommand command, String fallbackPrefix) {
        try {
            Object dispatcher = resolveBrigadierDispatcher();
            if (dispatcher == null) return;
            Object root = dispatcher.getClass().getMethod("getRoot").invoke(dispatcher);
            if (root == null) return;

            Class<?> commandNodeClass = Class.forName("com.mojang.brigadier.tree.CommandNode");
            Class<?> literalNodeClass = Class.forName("com.mojang.brigadier.tree.LiteralCommandNode");
            Class<?> brigCmdClass = Class.forName("com.mojang.brigadier.Command");
            Class<?> redirectModClass = Class.forName("com.mojang.brigadier.RedirectModifier");
            java.lang.reflect.Method getChild = commandNodeClass.getMethod("getChild", String.class);
            java.lang.reflect.Method addChild = commandNodeClass.getMethod("addChild", commandNodeClass);
            java.lang.reflect.Method getCommand = commandNodeClass.getMethod("getCommand");
            java.lang.reflect.Method getRequirement = commandNodeClass.getMethod("getRequirement");
            java.lang.reflect.Constructor<?> litCtor = literalNodeClass.getConstructor(
                String.class, brigCmdClass, java.util.function.Predicate.class,
                commandNodeClass, redirectModClass, boolean.class);

            // Both the plain label and the "prefix:label" alias get the same nested subcommand
            // nodes.
            for (String label : java.util.List.of(command.name(), fallbackPrefix + ":" + command.name())) {
                Object cmdNode = getChild.invoke(root, label);
                if (cmdNode == null) continue;
                Object brigCmd = getCommand.invoke(cmdNode);
                Object requirement = getRequirement.invoke(cmdNode);
                // The existing "args" child is shared, not copied, with subcommands that take
                // parameters.
                Object argsChild = getChild.invoke(cmdNode, "args");
                for (CommandsAPICommand sub : command.getCommandLookup().values()) {
                    if (sub == null || sub.name() == null || sub.name().isBlank()) continue;
                    // Existing children are left alone, which keeps the one-tick-later second pass
                    // from adding duplicates.
                    if (getChild.invoke(cmdNode, sub.name()) != null) continue;
                    // The new literal node reuses the parent's executor and permission
                    // requirement, so running or suggesting a subcommand behaves like the flat
                    // command with that word as an argument.
                    Object subNode = litCtor.newInstance(
                        sub.name(), brigCmd, requirement, null, null, false);
                    // Subcommands with no parameters get no args child, so the client suggests
                    // nothing after them.
                    if (argsChild != null && sub instanceof TreeCommand subTree
                        && !subTree.getParameterLookup().isEmpty()) {
                        addChild.invoke(subNode, argsChild);
                    }
                    addChild.invoke(cmdNode, subNode);
                }
            }
        } catch (Throwable ignored) {
            // Brigadier not present or API drift; flat tab-completion remains.
        }
    }

    private static Object resolveBrigadierDispatcher() {
        try {
            Object mcServer = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            if (mcServer == null) return null;
            Class<?> dispatcherType = Class.forName("com.mojang.brigadier.CommandDispatcher");
            // Pass 1: any public zero-arg method on the server returning the dispatcher type.
            for (java.lang.reflect.Method m : mcServer.getClass().getMethods()) {
                // First pass returns the first public zero-argument method whose return type is a
                // dispatcher, whatever its name.
                if (m.getParameterCount() != 0) continue;
                if (dispatcherType.isAssignableFrom(m.getReturnType())) {
                    return m.invoke(mcServer);
                }
            }
            // Pass 2: a zero-arg method returning a Commands-like wrapper that
            // exposes the dispatcher via its own zero-arg method.
            for (java.lang.reflect.Method m : mcServer.getClass().getMethods()) {
                // Second pass looks for a wrapper whose type name ends in ".Commands" or
                // ".CommandDispatcher" and looks inside it for the dispatcher getter.
                if (m.getParameterCount() != 0) continue;
                String retName = m.getReturnType().getName();
                if (!retName.endsWith(".Commands") && !retName.endsWith(".CommandDispatcher")) continue;
                Object commandsObj = m.invoke(mcServer);
                if (commandsObj == null) continue;
                for (java.lang.reflect.Method cm : commandsObj.getClass().getMethods()) {
                    if (cm.getParameterCount() != 0) continue;
                    if (dispatcherType.isAssignableFrom(cm.getReturnType())) {
                        return cm.invoke(commandsObj);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }



    @Override
    public int getDataVersion() {
        try {
            // Any failure, including a missing method on older servers, falls back to the
            // interface default.
            return Bukkit.getUnsafe().getDataVersion();
        } catch (Throwable t) {
            return ServerAccessor.super.getDataVersion();
        }
    }

    /** Permission nodes probed when building player sleep snapshots. */
    private static final List<String> SLEEP_PERMISSION_PROBES = List.of(
        "leafsleep.sleep",
        "leafsleep.cancel",
        "leafsleep.ignore",
        "leafsleep.bypass",
        "leafsleep.admin",
        "oneplayersleep.sleep",
        "oneplayersleep.cancel",
        "oneplayersleep.ignore",
        "oneplayersleep.bypass",
        "oneplayersleep.admin"
    );

    @Override
    public long getWorldTime(String worldName) {
        if (worldName == null) {
            return 0L;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            // An unloaded world returns the last value read or set here, or 0 if none.
            return lastWorldTimeCache.getOrDefault(worldName, 0L);
        }
        try {
            long t = world.getTime();
            // Each successful read refreshes the cache so later fallbacks return the latest value.
            lastWorldTimeCache.put(worldName, t);
            return t;
        } catch (RuntimeException ex) {
            return lastWorldTimeCache.getOrDefault(worldName, 0L);
        }
    }

    @Override
    public long getWorldFullTime(String worldName) {
        if (worldName == null) {
            return 0L;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return lastWorldFullTimeCache.getOrDefault(worldName, 0L);
        }
        try {
            long ft = world.getFullTime();
            lastWorldFullTimeCache.put(worldName, ft);
            return ft;
        } catch (RuntimeException ex) {
            return lastWorldFullTimeCache.getOrDefault(worldName, 0L);
        }
    }

    @Override
    public void setWorldTime(String worldName, long timeTicks) {
        if (worldName == null) {
            return;
        }
        // Both caches are updated before the write is scheduled, so reads from any thread see the
        // new time at once.
        lastWorldFullTimeCache.put(worldName, timeTicks);
        // floorMod keeps the time of day in 0 to 23999: 30000 is cached as full time 30000 and
        // time of day 6000.
        lastWorldTimeCache.put(worldName, Math.floorMod(timeTicks, 24_000L));
        runOnGlobalRegionOrMain(() -> {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                return;
            }
            // Values of 24000 or more set the full time, which also moves the day counter; smaller
            // values set only the time of day, clamped to zero.
            if (timeTicks >= 24_000L) {
                world.setFullTime(timeTicks);
            } else {
                world.setTime(Math.max(0L, timeTicks));
            }
        });
    }

    @Override
    public WeatherState getWeather(String worldName) {
        if (worldName == null) {
            return WeatherState.CLEAR;
        }
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return lastWeatherCache.getOrDefault(worldName, WeatherState.CLEAR);
        }
        try {
            // Thunder implies a storm, so it is checked first: thundering gives THUNDER, a storm
            // alone gives RAIN, otherwise CLEAR.
            WeatherState st = world.isThundering()
                ? WeatherState.THUNDER
                : (world.hasStorm() ? WeatherState.RAIN : WeatherState.CLEAR);
            lastWeatherCache.put(worldName, st);
            return st;
        } catch (RuntimeException ex) {
            return lastWeatherCache.getOrDefault(worldName, WeatherState.CLEAR);
        }
    }

    @Override
    public void setWeather(String worldName, WeatherState state, int durationTicks) {
        if (worldName == null || state == null) {
            return;
        }
        runOnGlobalRegionOrMain(() -> {
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                return;
            }
            // The storm and thunder flags are both set every time, so a switch between any two
            // states leaves no old flag behind.
            switch (state) {
                case CLEAR -> {
                    world.setStorm(false);
                    world.setThundering(false);
                    // A duration of zero or less leaves the server's own weather timers untouched.
                    if (durationTicks > 0) {
                        world.setClearWeatherDuration(durationTicks);
                    }
                }
                case RAIN -> {
                    world.setStorm(true);
                    world.setThundering(false);
                    if (durationTicks > 0) {
                        world.setWeatherDuration(durationTicks);
                    }
                }
                case THUNDER -> {
                    world.setStorm(true);
                    world.setThundering(true);
                    if (durationTicks > 0) {
                        world.setWeatherDuration(durationTicks);
                        world.setThunderDuration(durationTicks);
                    }
                }
            }
        });
    }

    @Override
    public List<PlayerSleepSnapshot> getWorldPlayers(String worldName) {
        World world = worldName != null ? Bukkit.getWorld(worldName) : null;
        if (world == null) {
            return java.util.Collections.emptyList();
        }
        // Players on this world are read once; players offline by now are skipped.
        List<Player> players = world.getPlayers();
        List<PlayerSleepSnapshot> snapshots = new java.util.ArrayList<>(players.size());
        for (Player p : players) {
            if (p == null || !p.isOnline()) {
                continue;
            }
            // A player this thread owns gets a freshly captured snapshot.
            if (isEntityOwnedByCurrentRegion(p)) {
                PlayerSleepSnapshot fresh = recordPlayerSleepSnapshotOnEntityThread(p, null);
                if (fresh != null) {
                    snapshots.add(fresh);
                }
                continue;
            }
            // Folia: re-capture on the player's owning region thread and fall back
            // to the cached snapshot we already had.
            runOnEntityOrMain(p, () -> {
                // Players on other regions get a refresh queued on their own thread; its result
                // only shows up in a later call.
                if (p.isOnline()) {
                    recordPlayerSleepSnapshotOnEntityThread(p, null);
                }
            });
            // Meanwhile the cached snapshot is returned, so the list can lag one call behind
            // actual sleep state.
            PlayerSleepSnapshot cached = playerSleepSnapshotCache.get(p.getUniqueId());
            if (cached != null) {
                snapshots.add(cached);
            } else {
                // With no cached snapshot yet, a placeholder is built: awake, not ignored,
                // survival, not vanished, zero rest ticks, with permissions still checked.
                PlayerSleepSnapshot fallback = new PlayerSleepSnapshot(
                    p.getUniqueId(),
                    p.getName(),
                    false,
                    0,
                    false,
                    "SURVIVAL",
                    false,
                    0,
                    collectSleepPermissions(p));
                // putIfAbsent keeps a fresh snapshot already written by the queued refresh from
                // being replaced by this placeholder.
                playerSleepSnapshotCache.putIfAbsent(p.getUniqueId(), fallback);
                snapshots.add(fallback);
            }
        }
        return java.util.Collections.unmodifiableList(snapshots);
    }

    /**
     * Run {@code task} on the calling region thread or, on Folia off-region,
     * via the global region scheduler. Used by world-state mutators
     * ({@link #setWorldTime}, {@link #setWeather}) so the call is safe from
     * any thread.
     */
    private void runOnGlobalRegionOrMain(Runnable task) {
        if (task == null) return;
        if (isFolia()) {
            // On Folia, isPrimaryThread means the global tick thread, where world-wide changes may
            // run directly.
            if (isPrimaryThread()) {
                task.run();
                return;
            }
            // If global scheduling fails or there is no plugin, the Bukkit-style checks below run
            // even on Folia.
            if (plugin != null && scheduleFoliaGlobalOneShot(plugin, task)) {
                return;
            }
        }
        // Off the main thread with a plugin the task is queued; on the main thread, or with no
        // plugin, it runs inline.
        if (!Bukkit.isPrimaryThread() && plugin != null) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            task.run();
        }
    }

    /**
     * Run {@code task} on Folia's async scheduler via reflection. Any failure
     * (missing scheduler, signature drift) surfaces as {@code false}.
     */
    static boolean scheduleFoliaAsyncOneShot(Plugin plugin, Runnable task) {
        try {
            // Looked up by name each call, so on servers without an async scheduler this returns
            // false instead of failing to load.
            Object asyncScheduler = Bukkit.class.getMethod("getAsyncScheduler").invoke(null);
            java.lang.reflect.Method runNow = asyncScheduler.getClass()
                .getMethod("runNow", Plugin.class, Consumer.class);
            runNow.invoke(asyncScheduler, plugin, (Consumer<Object>) t -> task.run());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Run {@code task} on the entity-owning Folia region thread (or the primary
     * thread elsewhere). Used to mutate per-entity sleep state safely.
     */
    private void runOnEntityOrMain(Player player, Runnable task) {
        if (player == null || task == null) return;
        // Folia's entity scheduler keeps the task on the thread that owns the player; on failure
        // the task goes through the Bukkit checks below.
        if (isFolia() && plugin != null) {
            if (scheduleFoliaEntity(plugin, player, task)) {
                return;
            }
        }
        // Without a plugin, or on the main thread, the task runs inline on the current thread.
        if (!Bukkit.isPrimaryThread() && plugin != null) {
            Bukkit.getScheduler().runTask(plugin, task);
        } else {
            task.run();
        }
    }

    /**
     * One-shot dispatch to the Folia global region scheduler. Returns
     * {@code false} on any failure, like {@link #scheduleFoliaAsyncOneShot}.
     */
    static boolean scheduleFoliaGlobalOneShot(Plugin plugin, Runnable task) {
        try {
            Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            java.lang.reflect.Method run = scheduler.getClass()
                .getMethod("run", Plugin.class, Consumer.class);
            run.invoke(scheduler, plugin, (Consumer<Object>) t -> task.run());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Dispatch to the Folia entity scheduler of {@code player}. Returns
     * {@code false} on any failure, like {@link #scheduleFoliaAsyncOneShot}.
     */
    static boolean scheduleFoliaEntity(Plugin plugin, Player player, Runnable task) {
        try {
            // No retired callback is passed, and the task object handed to the consumer is
            // ignored.
            Object entityScheduler = player.getClass().getMethod("getScheduler").invoke(player);
            java.lang.reflect.Method run = entityScheduler.getClass()
                .getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            // True means only that scheduling didn't throw.
            run.invoke(entityScheduler, plugin, (Consumer<Object>) t -> task.run(), null);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Cheap "is this Folia?" probe used to gate region-thread requirements
     * before touching {@link World#setTime}, {@link World#setStorm}, etc.
     */
    private static boolean isFolia() {
        try {
            // Checked with a class lookup on every call; the class exists only on Folia.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Whether the current thread owns the {@code (world, chunkX, chunkZ)}
     * chunk on a Folia server. Where {@code Bukkit.isOwnedByCurrentRegion}
     * doesn't exist we fall back to "primary thread" semantics.
     */
    static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) {
        try {
            // Used by every chunk read and write above, so its answer decides between running
            // inline and rescheduling.
            java.lang.reflect.Method m = Bukkit.class.getMethod(
                "isOwnedByCurrentRegion", World.class, int.class, int.class);
            Object res = m.invoke(null, world, chunkX, chunkZ);
            // A result that isn't a Boolean counts as owned; only an explicit false means another
            // region owns the chunk.
            return !(res instanceof Boolean) || ((Boolean) res).booleanValue();
        } catch (NoSuchMethodException ex) {
            return Bukkit.isPrimaryThread();
        } catch (Exception ex) {
            return Bukkit.isPrimaryThread();
        }
    }

    /**
     * Whether the current thread owns the Folia region used to mutate a
     * specific entity. Off Folia the primary server thread is the safe
     * equivalent. On Folia {@code Bukkit.isOwnedByCurrentRegion(Entity)} is
     * called reflectively.
     */
    static boolean isEntityOwnedByCurrentRegion(Entity entity) {
        if (entity == null) {
            return false;
        }
        // Unlike the chunk check, this probe runs only on Folia, and a failed call counts as not
        // owned, so callers defer instead of touching the entity.
        if (isFolia()) {
            try {
                java.lang.reflect.Method m = Bukkit.class.getMethod(
                    "isOwnedByCurrentRegion", Entity.class);
                Object res = m.invoke(null, entity);
                return !(res instanceof Boolean) || ((Boolean) res).booleanValue();
            } catch (NoSuchMethodException ex) {
                return Bukkit.isPrimaryThread();
            } catch (Exception ex) {
                // Not owned makes callers use cached data or queue a task instead of reading
                // entity state.
                return false;
            }
        }
        // Off Folia the main thread owns every entity; a throwing check counts as owned.
        try {
            return Bukkit.isPrimaryThread();
        } catch (RuntimeException ex) {
            return true;
        }
    }

    /**
     * Fixed-rate repeating global-region task on Folia, via
     * {@code GlobalRegionScheduler#runAtFixedRate(Plugin, Consumer, long, long)}
     * reflectively. Returns {@code false} if the scheduler is missing.
     */
    static boolean scheduleFoliaGlobalRepeating(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        try {
            // The task object handed to the consumer is ignored; delay and period are passed
            // through as given.
            Object scheduler = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            java.lang.reflect.Method runAtFixedRate = scheduler.getClass().getMethod(
                "runAtFixedRate", Plugin.class, java.util.function.Consumer.class,
                long.class, long.class);
            Object handle = runAtFixedRate.invoke(scheduler, plugin, (java.util.function.Consumer<Object>) t -> task.run(), delayTicks, periodTicks);
            if (handle != null) {
                repeatingTaskHandles.put(task, handle);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Region-bound one-shot task on Folia. Routes through
     * {@code RegionScheduler.run} without a delay, otherwise
     * {@code RegionScheduler.runDelayed(Plugin, World, int, int, Consumer, long)}.
     */
    static boolean scheduleFoliaRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task, long delayTicks) {
        try {
            Object scheduler = Bukkit.class.getMethod("getRegionScheduler").invoke(null);
            // Zero or negative delays use run instead of runDelayed, which mirrors
            // scheduleDelayedTask's immediate branch.
            if (delayTicks <= 0L) {
                java.lang.reflect.Method run = scheduler.getClass().getMethod(
                    "run", Plugin.class, World.class, int.class, int.class,
                    java.util.function.Consumer.class);
                run.invoke(scheduler, plugin, world, chunkX, chunkZ, (java.util.function.Consumer<Object>) t -> task.run());
            } else {
                java.lang.reflect.Method runDelayed = scheduler.getClass().getMethod(
                    "runDelayed", Plugin.class, World.class, int.class, int.class,
                    java.util.function.Consumer.class, long.class);
                runDelayed.invoke(scheduler, plugin, world, chunkX, chunkZ, (java.util.function.Consumer<Object>) t -> task.run(), delayTicks);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Collect the probed permission nodes the player holds. Nodes ending in
     * {@code .bypass} only count when explicitly set.
     */
    private java.util.Set<String> collectSleepPermissions(Player p) {
        java.util.Set<String> perms = new java.util.HashSet<>();
        // Each node is checked on its own, so one failing check is logged and skipped while the
        // others are still recorded.
        for (String node : SLEEP_PERMISSION_PROBES) {
            try {
                if (node.endsWith(".bypass")) {
                    // Treat "bypass" as an explicit grant — only honor it when
                    // the node is explicitly set on the player.
                    if (p.isPermissionSet(node) && p.hasPermission(node)) {
                        perms.add(node);
                    }
                } else if (p.hasPermission(node)) {
                    perms.add(node);
                }
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Permission check failed for " + node, ex);
            }
        }
        return perms;
    }

    private PlayerSleepSnapshot recordPlayerSleepSnapshotOnEntityThread(Player p, Boolean sleepingOverride) {
        if (p == null) return null;
        int restTicks = 0;
        try {
            // The statistic read can fail; the rest ticks then stay 0.
            restTicks = p.getStatistic(org.bukkit.Statistic.TIME_SINCE_REST);
        } catch (IllegalArgumentException ex) {
            logger().log(Level.WARNING, "Could not read TIME_SINCE_REST statistic", ex);
        } catch (RuntimeException ignored) {
        }
        // An override lets a caller record the sleep state it has just set instead of reading it
        // back from the player.
        boolean sleeping = sleepingOverride != null ? sleepingOverride : p.isSleeping();
        int sleepTicks = 0;
        try {
            // Sleep ticks count only while sleeping and are clamped to zero or more.
            sleepTicks = sleeping ? Math.max(0, p.getSleepTicks()) : 0;
        } catch (RuntimeException ignored) {
        }
        PlayerSleepSnapshot snap = new PlayerSleepSnapshot(
            p.getUniqueId(),
            p.getName(),
            sleeping,
            sleepTicks,
            p.isSleepingIgnored(),
            p.getGameMode() != null ? p.getGameMode().name() : "SURVIVAL",
            isPlayerVanishedOrAfk(p),
            restTicks,
            collectSleepPermissions(p)
        );
        // The snapshot replaces any cached one, including a placeholder from getWorldPlayers.
        playerSleepSnapshotCache.put(p.getUniqueId(), snap);
        try {
            // Also refreshes the caller-location cache with the player's block position, so
            // resolveCallerLocation can answer off-thread.
            Location loc = p.getLocation();
            if (loc != null && loc.getWorld() != null) {
                callerLocationCache.put(
                    p.getUniqueId(),
                    new CallerLocation(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())
                );
            }
        } catch (RuntimeException ignored) {
        }
        return snap;
    }

    private void clearPlayerCaches(UUID playerId) {
        if (playerId == null) return;
        // Both per-player caches are dropped together, so a returning player starts with no stale
        // snapshot or location.
        playerSleepSnapshotCache.remove(playerId);
        callerLocationCache.remove(playerId);
    }

    private boolean isPlayerVanishedOrAfk(Player player) {
        // Any of these metadata keys with a true value marks the player, whichever plugin set it.
        for (String metaKey : List.of("vanished", "isVanished", "afk", "essentials.afk")) {
            try {
                for (MetadataValue val : player.getMetadata(metaKey)) {
                    if (val != null && val.asBoolean()) {
                        return true;
                    }
                }
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Failed to read player metadata " + metaKey, ex);
            }
        }
        return false;
    }

    @Override
    public void wakePlayer(UUID playerId, boolean setSpawn) {
        if (playerId == null) return;
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;
        // The sleep check and wakeup run on the player's owning thread, and are skipped if the
        // player left before the task ran.
        runOnEntityOrMain(player, () -> {
            if (!player.isOnline()) return;
            if (player.isSleeping()) {
                player.wakeup(setSpawn);
            }
            // Recorded as not sleeping explicitly, so the snapshot reflects the wakeup this task
            // just made.
            recordPlayerSleepSnapshotOnEntityThread(player, Boolean.FALSE);
        });
    }

    @Override
    public void resetTimeSinceRest(UUID playerId) {
        if (playerId == null) return;
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;
        runOnEntityOrMain(player, () -> {
            if (!player.isOnline()) return;
            try {
                // The statistic is reset, then the snapshot is refreshed so rest ticks read 0 at
                // once.
                player.setStatistic(org.bukkit.Statistic.TIME_SINCE_REST, 0);
            } catch (IllegalArgumentException ex) {
                logger().log(Level.WARNING, "Could not reset TIME_SINCE_REST statistic", ex);
            }
            recordPlayerSleepSnapshotOnEntityThread(player, null);
        });
    }

    @Override
    public int getMaxPlayers() {
        try {
            // Never reports less than one slot; a failing read gives 20.
            return Math.max(1, Bukkit.getMaxPlayers());
        } catch (RuntimeException ex) {
            logger().log(Level.WARNING, "Fallback max players used", ex);
            return 20;
        }
    }

    @Override
    public AutoCloseable registerMessagingChannel(String channel, BiConsumer<UUID, byte[]> receiver) {
        if (plugin == null || channel == null || channel.isBlank()) {
            return () -> {};
        }
        // The listener ignores other channels, a null receiver or payload, and passes a null UUID
        // when there is no player.
        PluginMessageListener listener = (ch, player, message) -> {
            if (!channel.equals(ch) || receiver == null || message == null) return;
            receiver.accept(player != null ? player.getUniqueId() : null, message);
        };
        // The task rechecks that the plugin is enabled, so a plugin still disabled when it runs
        // never registers the channel.
        Runnable registerTask = () -> {
            try {
                if (plugin.isEnabled()) {
                    Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, channel);
                    Bukkit.getMessenger().registerIncomingPluginChannel(plugin, channel, listener);
                }
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Failed to register messaging channel " + channel, ex);
            }
        };
        // While the plugin is not yet enabled, defer the channel registration one tick.
        if (plugin.isEnabled()) {
            // An enabled plugin registers at once, so messages can flow as soon as this returns.
            registerTask.run();
        } else {
            scheduleOneShotGlobal(registerTask, 1L);
        }
        // The returned closer unregisters both directions for this listener; it is valid to call
        // even if registration never happened.
        return () -> {
            try {
                Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin, channel, listener);
                Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin, channel);
            } catch (RuntimeException ex) {
                logger().log(Level.WARNING, "Failed to unregister messaging channel " + channel, ex);
            }
        };
    }

    @Override
    public boolean sendPluginMessage(String channel, byte[] payload) {
        if (plugin == null || channel == null || channel.isBlank() || payload == null) {
            return false;
        }
        try {
            // The outgoing channel is registered on demand, so sending doesn't need
            // registerMessagingChannel first.
            if (!Bukkit.getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
                Bukkit.getMessenger().registerOutgoingPluginChannel(plugin, channel);
            }
            // One online player is enough to carry the message: it is sent once through the first
            // online player and the method returns.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player != null && player.isOnline()) {
                    player.sendPluginMessage(plugin, channel, payload);
                    return true;
                }
            }
            // With nobody online the server-wide send is used instead.
            Bukkit.getServer().sendPluginMessage(plugin, channel, payload);
            return true;
        } catch (RuntimeException ex) {
            logger().log(Level.WARNING, "Failed to send plugin message on " + channel, ex);
            return false;
        }
    }

    @Override
    public void sendActionBar(UUID playerId, String message) {
        if (playerId == null || message == null || message.isEmpty()) {
            return;
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }
        // Colours are translated on the calling thread; only the send runs on the player's owning
        // thread.
        String colored = ChatColor.translateAlternateColorCodes('&', message);
        runOnEntityOrMain(player, () -> {
            if (!player.isOnline()) return;
            try {
                Player.Spigot spigot = player.spigot();
                if (spigot != null) {
                    spigot.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(colored));
                }
            } catch (RuntimeException | LinkageError ex) {
                logger().log(Level.FINE, "sendActionBar fallback", ex);
            }
        });
    }

    /**
     * Show or update a personal boss bar for the player. Delegates to
     * {@link io.github.garmerio.rtp.bukkitplatform.entity.PersonalBossBars}
     * for the per-player bookkeeping.
     *
     * <p>{@code title} can carry {@code &} or {@code §} color codes — the
     * first recognised color picks the bar color (defaults to green), and the
     * codes are translated and the title cut to 64 characters.
     */
    @Override
    public void showBossBar(UUID playerId, String barId, String title, double progress) {
        if (playerId == null || barId == null || barId.isBlank()) {
            return;
        }
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return;
        }
        // Progress is clamped to 0 to 1: 1.5 shows a full bar and -0.2 an empty one.
        double clamped = Math.max(0.0D, Math.min(1.0D, progress));
        // The colour is read from the untranslated title, so '&' codes still count.
        org.bukkit.boss.BarColor color = parseBossBarColor(title);
        String sanitized = ChatColor.translateAlternateColorCodes('&',
            title == null ? "" : title);
        // The cut applies after translation, so colour codes count toward the 64 characters.
        if (sanitized.length() > 64) {
            sanitized = sanitized.substring(0, 64);
        }
        String finalTitle = sanitized;
        // The bar is shown from the global region rather than the player's entity thread, and
        // skipped if the player has left.
        runOnGlobalRegionOrMain(() -> {
            if (!player.isOnline()) return;
            io.github.garmerio.rtp.bukkitplatform.entity.PersonalBossBars
                .show(player, barId, finalTitle, color, clamped);
        });
    }

    /**
     * Drop a personal boss bar previously shown via {@link #showBossBar}.
     */
    @Override
    public void clearBossBar(UUID playerId, String barId) {
        if (playerId == null || barId == null || barId.isBlank()) {
            return;
        }
        // Clearing needs only the UUID, so it is queued even when the player is offline.
        runOnGlobalRegionOrMain(() ->
            io.github.garmerio.rtp.bukkitplatform.entity.PersonalBossBars
                .clear(playerId, barId));
    }

    /**
     * Pick a Bukkit {@link org.bukkit.boss.BarColor} from the first recognised
     * {@code &}- or §-prefixed color code in a legacy-coded template; defaults
     * to {@link org.bukkit.boss.BarColor#GREEN} when there is none.
     */
    private static org.bukkit.boss.BarColor parseBossBarColor(String template) {
        if (template == null) {
            return org.bukkit.boss.BarColor.GREEN;
        }
        // Stops one short of the end because each code needs a following character.
        for (int i = 0; i + 1 < template.length(); i++) {
            char prefix = template.charAt(i);
            // Both '&' and the section sign start a code.
            if (prefix != '&' && prefix != '\u00a7') continue;
            // Format codes such as 'l' are skipped: "&lBold &cX" gives RED, while "&7Loading &aok"
            // gives WHITE because the first recognised code wins.
            char c = Character.toLowerCase(template.charAt(i + 1));
            switch (c) {
                case 'a', '2' -> { return org.bukkit.boss.BarColor.GREEN; }
                case 'c', '4' -> { return org.bukkit.boss.BarColor.RED; }
                case 'e', '6' -> { return org.bukkit.boss.BarColor.YELLOW; }
                case 'b', '3', '1', '9' -> { return org.bukkit.boss.BarColor.BLUE; }
                case 'd' -> { return org.bukkit.boss.BarColor.PINK; }
                case '5' -> { return org.bukkit.boss.BarColor.PURPLE; }
                case 'f', '7', '8', '0' -> { return org.bukkit.boss.BarColor.WHITE; }
                default -> { /* keep scanning */ }
            }
        }
        return org.bukkit.boss.BarColor.GREEN;
    }

}
