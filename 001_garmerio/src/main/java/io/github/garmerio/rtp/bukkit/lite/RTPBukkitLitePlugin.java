/*
 * Boots and tears down the RTP core inside a Bukkit, Paper or Folia server. onLoad checks that the
 * SQLite JDBC driver is on the classpath. onEnable wires the server accessor and scheduler once
 * and builds the core. It reads lobby mode and sets up the database and network mode, then
 * registers commands, listeners, map and biome bindings, periodic timers and the login reserve
 * cache; integrations, effects and a startup-task drain wait until the next tick. onDisable
 * reverses this in a fixed order, guarding each step so one failure does not stop the rest. The
 * static instance is set on the first enable and cleared at the end of disable, so a later
 * re-enable wires the accessor again.
 */
package io.github.garmerio.rtp.bukkit.lite;

import io.github.garmerio.effectsapi.EffectsAPI;
import io.github.garmerio.mapsapi.BiomeColorSource;
import io.github.garmerio.metrics.api.MetricsSnapshot;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.bukkit.BootstrapSupport;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnChunkLoad;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnEventTeleports;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerChangeWorld;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerCombatTag;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerDamage;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerDeath;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerJoin;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerMove;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerQuit;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerRespawn;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnPlayerTeleport;
import io.github.garmerio.rtp.bukkit.bukkitListeners.OnWorldLoadUnload;
import io.github.garmerio.rtp.bukkit.commands.test.BukkitTestUmbrellaScheduler;
import io.github.garmerio.rtp.bukkit.commands.test.BukkitTestUmbrellaSender;
import io.github.garmerio.rtp.bukkit.database.BukkitDatabaseHandler;
import io.github.garmerio.rtp.bukkit.effects.BukkitEffectsHandler;
import io.github.garmerio.rtp.bukkit.maps.BukkitBiomeColorSource;
import io.github.garmerio.rtp.bukkit.metrics.BukkitBStatsHost;
import io.github.garmerio.rtp.bukkit.metrics.MetricsBindingDispatcher;
import io.github.garmerio.rtp.bukkit.tools.softdepends.ChunkyBorderChecker;
import io.github.garmerio.rtp.bukkit.tools.softdepends.PAPI_expansion;
import io.github.garmerio.rtp.bukkit.tools.softdepends.VaultChecker;
import io.github.garmerio.rtp.bukkit.tools.softdepends.hologram.HologramIntegrations;
import io.github.garmerio.rtp.bukkit.tools.softdepends.pvp.PvPIntegrations;
import io.github.garmerio.rtp.bukkit.utils.JarUtils;
import io.github.garmerio.rtp.bukkitplatform.tools.SendMessage;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.CoreRtpRoot;
import io.github.garmerio.rtp.common.commands.docs.DocsRegistry;
import io.github.garmerio.rtp.common.commands.maps.MapDispatch;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.metrics.CoreMetrics;
import io.github.garmerio.rtp.common.metrics.bstats.RtpBStats;
import io.github.garmerio.rtp.common.network.NetworkHooks;
import io.github.garmerio.rtp.common.network.NetworkModeBootstrap;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.region.LoginCacheTask;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.server.DatabaseProcessing;
import io.github.garmerio.rtp.common.tasks.ChunkUnloadProcessor;
import io.github.garmerio.rtp.common.tasks.scan.ScanTask;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.common.tasks.tick.ScanProgressBars;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Bukkit entry point for the RTP Lite jar variant.
 *
 * <p>The {@code /rtp} and {@code /wild} commands are registered through
 * {@link BootstrapSupport}; persistence is set up through
 * {@link BukkitDatabaseHandler}.
 */
public final class RTPBukkitLitePlugin extends JavaPlugin {

    /**
     * Null until the first onEnable and reset to null as the last step of onDisable, so
     * getInstance returns null whenever the plugin is disabled.
     */
    private static RTPBukkitLitePlugin instance = null;

    public static RTPBukkitLitePlugin getInstance() {
        return instance;
    }

    /**
     * Booted in onEnable only when the core is first constructed and shut down first in onDisable;
     * setupBukkitEvents also asks it for the join-trigger source and the waitlist listener and
     * guard.
     */
    private final NetworkModeBootstrap networkBootstrap = new NetworkModeBootstrap();

    /**
     * Cancelled in onDisable when non-null; this class never assigns either field, so they stay
     * null unless set from outside.
     */
    public BukkitTask commandTimer = null;
    public BukkitTask commandProcessing = null;

    /**
     * Resolves the RTP player wrapper by the Bukkit player's UUID, then lets the active selection
     * map that wrapper to a region; the result is whatever ActiveSelection returns for it.
     */
    public static Region getRegion(Player player) {
        RTPPlayer ctx = RTPRuntime.serverAccessor().getPlayer(player.getUniqueId());
        return ActiveSelection.get().getRegion(ctx);
    }

    /**
     * Detects Paper by loading a class that only Paper ships; ClassNotFoundException means a
     * non-Paper server. Each call repeats the lookup, and a successful Class.forName also
     * initializes the class.
     */
    public boolean isPaper() {
        try {
            Class.forName("io.papermc.paper.configuration.PaperConfigurations");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Same probe for Folia's regionized server class; onEnable uses it to skip the
     * ChunkUnloadProcessor timer and to choose the asynchronous form of the biome sampler.
     */
    public boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoad() {
        RTP.log(Level.FINE, "[RTP] onLoad ENTER -- probing org.sqlite.JDBC");
        // onLoad runs before onEnable, so a missing driver stops the plugin at load time rather
        // than during BukkitDatabaseHandler.setupDatabase.
        try {
            Class.forName("org.sqlite.JDBC");
            RTP.log(Level.FINER, "[RTP] onLoad SQLite JDBC driver loaded successfully");
        } catch (ClassNotFoundException e) {
            /* Fail fast when the SQLite driver is missing so the failure
             * shows up at load time instead of on the first DB call. */
            RTP.log(Level.FINE, "[RTP] onLoad FAIL_FAST -- org.sqlite.JDBC not found");
            // The exception leaves onLoad, so the server's plugin loader records the failure and
            // this plugin's onEnable is not reached.
            throw new IllegalStateException();
        }
        RTP.log(Level.FINE, "[RTP] onLoad EXIT");
    }

    /**
     * Wires the Bukkit accessor and scheduler, boots the RTP core, and
     * registers the {@code /rtp} + {@code /wild} commands, listeners and
     * integrations.
     */
    @Override
    public void onEnable() {
        /* Wire the accessor and scheduler only on the first enable. */
        if (instance == null) {
            // Assigned before wiring, so the wiring code can already reach the plugin through
            // getInstance.
            instance = this;
            // If wiring fails, the full onDisable path runs, which resets instance to null, and
            // enable returns before any command, listener or timer is registered.
            if (!BootstrapSupport.wireServerAccessorAndScheduler(this, "LIFECYCLE-LITE")) {
                onDisable();
                return;
            }
        }

        /* Install the Bukkit test-umbrella context. */
        RTP.testUmbrellaContext = new TestUmbrellaContext(
                new BukkitTestUmbrellaSender(),
                new BukkitTestUmbrellaScheduler(),
                null);

        RTP.log(Level.FINE, "[RTP] onEnable ENTER -- initializing bStats (id=12277)");
        // Starts bStats with a host wrapping this plugin, the numeric id, the "lite" variant label
        // and the data folder; RtpBStats.shutdown in onDisable is the counterpart.
        RtpBStats.start(new BukkitBStatsHost(this), 12277, "lite", this.getDataFolder());
        // Paired with MetricsBindingDispatcher.uninstall in onDisable.
        MetricsBindingDispatcher.install();

        // The core, lobby-mode read, database and network boot happen only when no RTP instance
        // exists yet; if a core is still present on re-enable, only the steps after this block run
        // again.
        if (RTP.getInstance() == null) {
            RTP.log(Level.FINER, "[RTP] onEnable accessor/scheduler wired; starting accessor");
            RTP.log(Level.FINE, "[RTP] onEnable RTP.serverAccessor.start(plugin)");
            // The accessor is started before the core constructor runs, so the constructor sees a
            // live accessor.
            RTPRuntime.serverAccessor().start(this);

            /* Read lobbyMode from network.yml before any region or queue
             * machinery starts; fall back to false on any failure. */
            try {
                // Creates network.yml if needed and reads only the lobby flag; the same file is
                // resolved again below for the full network boot after the database is ready.
                File earlyNetworkYml = NetworkModeBootstrap
                        .ensureNetworkYml(this.getDataFolder(), RTPBukkitLitePlugin.class);
                NetworkHooks.setLobbyMode(NetworkModeBootstrap.readLobbyModeEarly(earlyNetworkYml));
                if (NetworkHooks.lobbyMode()) {
                    RTP.log(
                            Level.INFO,
                            "[RTP] onEnable routing.lobbyMode=true -- local region"
                                    + " processing (ScanTask pre-fill, DB hydrate,"
                                    + " Region.execute pulse) will be skipped; this"
                                    + " backend acts as a pure cross-server dispatcher.");
                }
            } catch (Throwable t) {
                // Any Throwable, Errors included, leaves lobby mode off, so local region
                // processing stays on.
                NetworkHooks.setLobbyMode(false);
                RTP.log(
                        Level.FINE,
                        "[RTP] onEnable lobbyMode early-read failed; defaulting to false: "
                                        + t.getMessage());
            }
            RTP.log(Level.FINE, "[RTP] onEnable constructing new RTP() -- wires API instance");
            RTP rtp = new RTP();

            // Only database setup failures reach the outer handler; network-mode boot has its own
            // Throwable catch, so a network failure is logged and enable continues.
            try {
                RTP.log(Level.FINE, "[RTP] onEnable BukkitDatabaseHandler.setupDatabase");
                BukkitDatabaseHandler.setupDatabase(rtp);
                RTP.log(Level.FINER, "[RTP] onEnable database setup complete");

                /* Boot network mode; a failure here is logged and the
                 * plugin continues without it. */
                try {
                    File networkYml = NetworkModeBootstrap
                            .ensureNetworkYml(this.getDataFolder(), RTPBukkitLitePlugin.class);
                    // Runs only after setupDatabase returned normally, so network mode always
                    // starts with the database in place.
                    networkBootstrap.boot(networkYml);
                } catch (Throwable t) {
                    RTP.log(
                            Level.WARNING,
                            "[RTP] onEnable network-mode boot failed; continuing without it: "
                                    + t.getMessage(),
                            t);
                }
            } catch (Exception e) {
                RTP.log(
                        Level.WARNING,
                        "[RTP] onEnable database setup failure -- bailing out via onDisable",
                        e);
                // Shutdown runs with a partly built core; onDisable's null checks and per-step
                // catches let it finish without the pieces that never started. Disabling through
                // the server also cancels the tasks the core start scheduled (the startup BIT sweep).
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        }

        RTP.log(Level.FINE, "[RTP] onEnable ChunkyBorderChecker.loadChunky");
        // Loaded before the first startup-task drain so queued tasks can see the Chunky border
        // data.
        ChunkyBorderChecker.loadChunky();

        /* First pass over the queued startup tasks. */
        RTP.log(
                Level.FINE,
                "[RTP] onEnable startupTasks drain #1 size=" + MiscTasks.startup().size());
        // Long.MAX_VALUE is the same unlimited budget the final database drain uses; this is a
        // single call, so tasks queued while it runs wait for the later drains.
        MiscTasks.startup().execute(Long.MAX_VALUE);

        RTP.log(
                Level.FINE,
                "[RTP] onEnable binding /rtp and /wild executors and tab-completers");
        // Commands are bound only after the first drain, so they register against a core whose
        // startup tasks have run once.
        BootstrapSupport.registerRtpAndWildCommands(this);

        /* Drain whatever startup tasks remain on the next tick, after other
         * plugins have finished enabling. */
        RTP.log(Level.FINE, "[RTP] onEnable scheduling deferred startupTasks drain (tick+1)");
        // A delay of 1 tick runs this after the current enable pass; the loop repeats while the
        // queue is non-empty, so tasks added by other tasks during the drain also run.
        RTPRuntime.scheduler()
                .runTaskLater(
                        () -> {
                            RTP.log(
                                    Level.FINER,
                                    "[RTP] deferred startupTasks drain firing size="
                                            + MiscTasks.startup().size());

                            while (MiscTasks.startup().size() > 0) {
                                MiscTasks.startup().execute(Long.MAX_VALUE);
                            }
                        },
                        1L);

        RTP.log(Level.FINE, "[RTP] onEnable setupBukkitEvents (synchronous)");
        // Runs synchronously and reads PerformanceKeys, so configuration must already be loaded by
        // the steps above.
        setupBukkitEvents();

        if (RTPRuntime.serverAccessor() != null) {
            // Guarded against a null accessor; in practice the accessor is wired when instance is
            // first set.
            RTPRuntime.serverAccessor().setupMapBinding();
        }

        /* Bind the Bukkit biome color source for the biome map view. */
        try {
            // On failure the biome map falls back to its built-in categorical palette, as the
            // warning states, and enable continues.
            BiomeColorSource.install(
                    new BukkitBiomeColorSource());
            RTP.log(Level.FINE, "[RTP] onEnable installed BukkitBiomeColorSource");
        } catch (Throwable t) {
            RTP.log(
                    Level.WARNING,
                    "[RTP] onEnable BiomeColorSource install failed; biomes viz will"
                            + " use the built-in categorical palette",
                    t);
        }

        RTP.log(Level.FINE, "[RTP] onEnable rebindFallbackRegionsForAllLoadedWorlds");

        // Covers worlds that were already loaded before the OnWorldLoadUnload listener was
        // registered in setupBukkitEvents.
        OnWorldLoadUnload.rebindFallbackRegionsForAllLoadedWorlds();

        /* Integrations (economy/PvP/holograms) are set up on the next tick. */
        RTP.log(Level.FINE, "[RTP] onEnable scheduling deferred setupIntegrations (tick+1)");
        // Deferred by one tick so economy, PvP and hologram plugins that enable after this one can
        // be found by name.
        RTPRuntime.scheduler()
                .runTaskLater(
                        () -> {
                            RTP.log(Level.FINER, "[RTP] deferred setupIntegrations firing");
                            setupIntegrations();
                        },
                        1L);

        /* Effects are set up on the next tick. */
        RTP.log(Level.FINE, "[RTP] onEnable scheduling deferred BukkitEffectsHandler.setupEffects (tick+1)");
        // Effects setup is also deferred by one tick and receives this plugin instance.
        RTPRuntime.scheduler()
                .runTaskLater(
                        () -> {
                            RTP.log(Level.FINER, "[RTP] deferred BukkitEffectsHandler.setupEffects firing");
                            BukkitEffectsHandler.setupEffects(this);
                        },
                        1L);

        if (!this.isFolia()) {
            RTP.log(Level.FINE, "[RTP] onEnable starting non-Folia ChunkUnloadProcessor timer");
            // On non-Folia servers the unload processor runs every tick, starting after one tick.
            RTPRuntime.scheduler().runTaskTimer(new ChunkUnloadProcessor(), 1L, 1L);
        } else {
            RTP.log(Level.FINER, "[RTP] onEnable Folia detected -- skipping ChunkUnloadProcessor");
        }

        /* Biome-occupancy sampler: every 600 ticks, record the biome each
         * online player stands in. On Folia the players are handed to the
         * tracker from an async timer; elsewhere the biomes are read on the
         * main thread (loaded chunks only) and recorded asynchronously. */
        long biomeSamplePeriodTicks = 600L;
        RTP.log(Level.FINE, "[RTP] onEnable starting biome occupancy sampler timer");
        // 600 ticks is 30 seconds at the standard 20 ticks per second, used both as the first
        // delay and as the period.
        if (this.isFolia()) {
            // Folia branch: an async timer collects online players whose wrapper is non-null and
            // hands them to sample in one call, only when at least one was found.
            RTPRuntime.scheduler().runTaskTimerAsynchronously(
                    () -> {
                        try {
                            List<RTPPlayer> players =
                                    new ArrayList<>();
                            for (Player p : Bukkit.getOnlinePlayers()) {
                                RTPPlayer rp = RTPRuntime.serverAccessor().getPlayer(p.getUniqueId());
                                if (rp != null) players.add(rp);
                            }
                            if (!players.isEmpty()) {
                                RTP.biomeActivity.sample(players);
                            }
                        } catch (Throwable t) {
                            RTP.log(Level.FINE,
                                    "[RTP] biome occupancy sampler pulse failed", t);
                        }
                    },
                    biomeSamplePeriodTicks,
                    biomeSamplePeriodTicks);
        } else {
            // Non-Folia branch: runs on the main thread so the world reads happen there, then
            // passes only the collected biome names to an async task.
            RTPRuntime.scheduler().runTaskTimer(
                    () -> {
                        try {
                            List<String> biomes = new ArrayList<>();
                            for (Player p : Bukkit.getOnlinePlayers()) {
                                RTPPlayer rp = RTPRuntime.serverAccessor().getPlayer(p.getUniqueId());
                                // Players without a wrapper or reported offline are skipped, as
                                // are locations without a world.
                                if (rp == null || !rp.isOnline()) continue;
                                RTPLocation loc =
                                        rp.getLocation();
                                if (loc == null) continue;
                                if (loc.world() == null) continue;
                                // x >> 4 floors a block coordinate to its chunk coordinate, e.g. x
                                // = 31 gives 1 and x = -1 gives -1, so biomes are read only from
                                // chunks that are already loaded.
                                if (!loc.world().isChunkLoaded(loc.x() >> 4, loc.z() >> 4)) continue;
                                String biome = loc.world().getBiome(loc.x(), loc.y(), loc.z());
                                if (biome != null) biomes.add(biome);
                            }
                            if (!biomes.isEmpty()) {
                                // The list is new on every pulse and is not touched after this
                                // hand-off, so the async task is its only user.
                                RTPRuntime.scheduler().runTaskAsynchronously(() ->
                                        biomes.forEach(RTP.biomeActivity::record));
                            }
                        } catch (Throwable t) {
                            RTP.log(Level.FINE,
                                    "[RTP] biome occupancy sampler pulse failed", t);
                        }
                    },
                    biomeSamplePeriodTicks,
                    biomeSamplePeriodTicks);
        }

        RTP.log(Level.FINE, "[RTP] onEnable DatabaseProcessing.start");
        // Starts the periodic database flush task; DatabaseProcessing.kill in onDisable stops it
        // before the final drain.
        DatabaseProcessing.start();

        SendMessage.sendMessage(Bukkit.getConsoleSender(), "");

        RTP.log(Level.FINE, "[RTP] onEnable startupTasks drain #2 size=" + MiscTasks.startup().size());

        // Second, synchronous drain that runs until the queue is empty, covering tasks queued by
        // every step since the first drain.
        while (MiscTasks.startup().size() > 0) {
            MiscTasks.startup().execute(Long.MAX_VALUE);
        }

        /* Register the PlaceholderAPI expansion when PlaceholderAPI is present. */
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            RTP.log(Level.FINE, "[RTP] onEnable registering PAPI_expansion");
            new PAPI_expansion(this).register();
        } else {
            RTP.log(Level.FINER, "[RTP] onEnable PlaceholderAPI not present -- skipping PAPI_expansion");
        }

        RTP.log(Level.FINE, "[RTP] onEnable JarUtils.extractDocs version=" + this.getDescription().getVersion());
        // Extraction runs before the registry rebuild so the registry reads the docs just written
        // for this plugin version.
        JarUtils.extractDocs(this.getDataFolder(), this.getDescription().getVersion());
        DocsRegistry.rebuildFromDataFolder(
                this.getDataFolder());

        // Runs last, after configs, regions and metrics are in place; its failures are caught
        // inside and never abort enable.
        initLoginReserveCache();

        RTP.log(Level.FINE, "[RTP] onEnable EXIT -- plugin enabled");
    }

    /**
     * Enables the login reserve cache on the region bound to the default
     * world and dispatches a startup burst toward {@code cap - online}.
     * Skips silently when the cache is disabled or the cap resolves to zero;
     * logs and skips when no world or matching region is available.
     */
    private void initLoginReserveCache() {
        try {
            // Unchecked cast of the parser returned for PerformanceKeys; a null parser returns
            // early below.
            ConfigParser<PerformanceKeys>
                            perf =
                    ActiveConfigs.get()
                            .getParser(
                                    PerformanceKeys.class);
            if (perf == null) return;
            Object enabledObj =
                    perf.getConfigValue(
                            PerformanceKeys.loginCacheEnabled,
                            false);
            // Accepts a Boolean or anything whose string form parses as true, e.g. "true" gives
            // true and "yes" gives false.
            boolean enabled =
                    enabledObj instanceof Boolean
                            ? (Boolean) enabledObj
                            : Boolean.parseBoolean(String.valueOf(enabledObj));
            if (!enabled) return;
            // A default of 0 means no override, so the cap comes from the metrics snapshot or the
            // server.
            java.lang.Number capOverride =
                    perf.getNumber(
                            PerformanceKeys.loginCacheCap,
                            0L);
            MetricsSnapshot bootSnap =
                    CoreMetrics.instance().snapshot();
            int snapshotCap = bootSnap.softCap;
            // A positive override wins, clamped to Integer.MAX_VALUE, e.g. 5000000000 becomes
            // 2147483647; with no override a soft cap of 50 gives 50; when both are not positive,
            // Bukkit.getMaxPlayers() is used.
            int cap =
                    capOverride.longValue() > 0L
                            ? (int) Math.min(capOverride.longValue(), Integer.MAX_VALUE)
                            : (snapshotCap > 0 ? snapshotCap : Bukkit.getMaxPlayers());
            // A cap of zero or less, e.g. from a server max of 0, skips the cache without logging.
            if (cap <= 0) return;
            // Use the region whose world matches the server's default world
            // (the first world Bukkit reports).
            if (Bukkit.getWorlds().isEmpty()) {
                RTP.log(Level.WARNING,
                        "[ADR-023] login cache enabled but no worlds loaded; skipping");
                return;
            }
            // The first world in Bukkit's list is taken as the default world; the empty check
            // above prevents an index error.
            String defaultWorldName = Bukkit.getWorlds().get(0).getName();
            // Picks the first region whose world name equals the default world's; when several
            // match, the iteration order of permRegionLookup decides which one.
            Region region =
                    ActiveSelection.get()
                            .permRegionLookup
                            .values()
                            .stream()
                            .filter(r -> r.getWorld() != null
                                    && defaultWorldName.equals(r.getWorld().name()))
                            .findFirst()
                            .orElse(null);
            if (region == null) {
                RTP.log(Level.WARNING,
                        "[ADR-023] login cache enabled but no region attached to default world '"
                                + defaultWorldName + "'; skipping");
                return;
            }
            // The cache is enabled before the burst so the promotions below land in an active
            // cache.
            region.queueManager.enableLoginCache(cap);
            RTP.log(Level.INFO, "[ADR-023] login reserve cache enabled on region '" + region.name
                            + "' cap=" + cap
                            + " (default world '" + defaultWorldName + "')");
            // Startup burst toward cap - onlineCount; the online count comes
            // from the metrics snapshot, or from Bukkit when that reports none.
            MetricsSnapshot burstSnap =
                    CoreMetrics.instance().snapshot();
            // A fresh snapshot is taken; a player count of zero or less falls back to Bukkit's
            // online count.
            int online = burstSnap.playerCount > 0
                    ? burstSnap.playerCount
                    : Bukkit.getOnlinePlayers().size();
            // e.g. cap 50 with 12 online gives 38 promotions; 60 online gives 0 and no burst is
            // sent.
            int target = Math.max(0, cap - online);
            if (target > 0) {
                new LoginCacheTask(region)
                        .promoteUpTo(target);
                RTP.log(Level.FINE, "[ADR-023] startup burst dispatched count=" + target);
            }
        } catch (Throwable t) {
            // Any failure, including Errors, is logged with its type and message, and enable goes
            // on without the cache.
            RTP.log(Level.WARNING,
                    "[ADR-023] login reserve cache init failed: "
                            + t.getClass().getSimpleName() + ": " + t.getMessage(),
                    t);
        }
    }

    /**
     * Also called from onEnable's failure paths, so every step either checks for null or catches
     * its own failure, and NoClassDefFoundError is swallowed where the steps depend on core
     * classes.
     */
    @Override
    public void onDisable() {
        RTP.log(Level.FINE, "[RTP] onDisable ENTER -- cancelling command timers");

        /* Shut down network mode first. */
        try {
            // Network mode stops first, before the core and database it relies on are shut down.
            networkBootstrap.shutdown();
        } catch (Throwable t) {
            RTP.log(Level.WARNING, "[RTP] onDisable network-mode shutdown failed (continuing): " + t.getMessage(), t);
        }

        try {
            // A NoClassDefFoundError during uninstall is swallowed so shutdown continues.
            MetricsBindingDispatcher.uninstall();
        } catch (NoClassDefFoundError ignored) {
        }

        /* Notify map subscribers of the disable; a failure here must not
         * stop the rest of the shutdown. */
        try {
            MapDispatch.fireDisable();
        } catch (Throwable t) {
            RTP.log(Level.WARNING, "[RTP] onDisable MapDispatch.fireDisable failed (continuing): " + t.getMessage(), t);
        }

        /* Cancel Bukkit-specific timer tasks. */
        if (commandTimer != null) {
            RTP.log(Level.FINER, "[RTP] onDisable commandTimer.cancel()");
            commandTimer.cancel();
        }
        if (commandProcessing != null) {
            RTP.log(Level.FINER, "[RTP] onDisable commandProcessing.cancel()");
            commandProcessing.cancel();
        }

        /* Stop the scan task and clear its progress bars. */
        try {
            RTP.log(Level.FINER, "[RTP] onDisable ScanTask.kill + clear scan progress bars");
            // Progress bars are cleared together with killing the scan task; both are skipped if
            // their classes fail to resolve.
            ScanTask.kill();
            ScanProgressBars.clear();
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            /* Stop the periodic flush task; the final drain below flushes
             * any residual queue. */
            RTP.log(Level.FINER, "[RTP] onDisable DatabaseProcessing.kill (stops periodic flush task)");
            // Stops only the periodic flush; pending writes stay queued for the final drain below.
            DatabaseProcessing.kill();
        } catch (NoClassDefFoundError ignored) {
        }

        // Unguarded, unlike the steps around it, so an exception here ends onDisable early.
        RtpBStats.shutdown();

        try {
            RTP.log(Level.FINE, "[RTP] onDisable RTP.stop() invoking core shutdown");
            // Core shutdown runs before leftover async tasks are cancelled and before the final
            // database drain.
            RTP.stop();
        } catch (NoClassDefFoundError ignored) {
        }

        /* Cancel pending async Bukkit-scheduler tasks owned by RTP. */
        // Folia has no legacy scheduler to ask (it throws), so nothing is collected there.
        List<BukkitTask> pendingTasks = (this.isFolia() ? List.<BukkitTask>of() : Bukkit.getScheduler().getPendingTasks()).stream()
                .filter(b -> b.getOwner().getName().equalsIgnoreCase("RTP")
                        && !b.isSync()
                        && !b.isCancelled())
                .collect(Collectors.toList());
        // Collected first, then cancelled: only async, not yet cancelled tasks whose owning plugin
        // is named "RTP", compared case-insensitively; sync tasks are left alone.
        RTP.log(Level.FINE, "[RTP] onDisable cancelling pending RTP-owned async Bukkit tasks count=" + pendingTasks.size());
        for (BukkitTask pendingTask : pendingTasks) {
            RTP.log(Level.FINER, "[RTP] onDisable cancelling pending Bukkit task id=" + pendingTask.getTaskId());
            pendingTask.cancel();
        }

        try {
            // Skipped when the core was never built or no database accessor exists, e.g. after a
            // failed database setup.
            if (RTP.getInstance() != null && ActiveDatabase.accessor() != null) {
                RTP.log(Level.FINE, "[RTP] onDisable writing referenceData sentinel + processQueries(MAX) final drain");
                Map<String, Object> referenceData = new HashMap<>();
                referenceData.put("time", System.currentTimeMillis());
                referenceData.put("UUID", new UUID(0L, 0L).toString());
                // The map holds the current time in milliseconds and a fixed UUID string; it is
                // written before processQueries so the final drain flushes this write together
                // with everything still queued.
                ActiveDatabase.accessor().setValue("referenceData", referenceData);
                /* Final drain: flush all pending writes with an unlimited budget. */
                ActiveDatabase.accessor().processQueries(Long.MAX_VALUE);
                RTP.log(Level.FINER, "[RTP] onDisable referenceData sentinel persisted");
            } else {
                RTP.log(Level.FINER, "[RTP] onDisable referenceData sentinel skipped (instance or accessor null)");
            }
        } catch (NoClassDefFoundError ignored) {
        }

        /* Release all chunk tickets held by the plugin. */
        if (RTPRuntime.serverAccessor() != null) {
            RTP.log(Level.FINE, "[RTP] onDisable releaseAllChunkTickets (S-002 guarantee)");
            // Chunk tickets are released after the core stop, whenever an accessor is present.
            RTPRuntime.serverAccessor().releaseAllChunkTickets();
        } else {
            RTP.log(Level.FINER, "[RTP] onDisable releaseAllChunkTickets skipped (serverAccessor null)");
        }

        OnWorldLoadUnload.closeLcaStorage();

        /* Unregister every permission this plugin declared so a later
         * re-enable registers them fresh without warnings. */
        try {
            PluginManager pm = Bukkit.getPluginManager();
            // Only permissions declared in this plugin's description are removed, and only those
            // the plugin manager still has registered.
            for (Permission perm : this.getDescription().getPermissions())
                if (pm.getPermission(perm.getName()) != null)
                    pm.removePermission(perm.getName());
            RTP.log(Level.FINER, "[RTP] onDisable unregistered declared permissions to silence Folia re-enable warnings");
        } catch (Throwable t) {
            RTP.log(Level.FINER, "[RTP] onDisable permission cleanup skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }

        // Clearing instance makes the next onEnable wire the accessor and scheduler again.
        instance = null;
        RTP.log(Level.FINE, "[RTP] onDisable EXIT -- plugin disabled");
        // Calls JavaPlugin's own onDisable as the final step.
        super.onDisable();
    }

    /**
     * Registers all Bukkit listeners synchronously during enable; the teleport-on-event listener
     * depends on the onEventParsing setting, and the network join and waitlist hooks are wired
     * afterwards.
     */
    private void setupBukkitEvents() {
        RTP.log(Level.FINE, "[RTP] setupBukkitEvents ENTER");
        ConfigParser<PerformanceKeys> performance = ActiveConfigs.get().getParser(PerformanceKeys.class);
        // Read like the login cache flag: a Boolean is used as is, otherwise its string form is
        // parsed, so "true" enables it.
        Object o = performance.getConfigValue(PerformanceKeys.onEventParsing, false);
        boolean onEventParsing;
        if (o instanceof Boolean) onEventParsing = (Boolean) o;
        else onEventParsing = Boolean.parseBoolean(o.toString());
        RTP.log(Level.FINER, "[RTP] setupBukkitEvents onEventParsing=" + onEventParsing);
        // OnEventTeleports is registered only when onEventParsing is true; every other listener is
        // always registered.
        if (onEventParsing) this.getServer().getPluginManager().registerEvents(new OnEventTeleports(), this);

        this.getServer().getPluginManager().registerEvents(new OnPlayerChangeWorld(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerDamage(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerCombatTag(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerDeath(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerJoin(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerMove(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerQuit(), this);
        this.getServer().getPluginManager().registerEvents(new OnPlayerRespawn(), this);
        OnPlayerTeleport legacyTeleportListener = new OnPlayerTeleport();
        this.getServer().getPluginManager().registerEvents(legacyTeleportListener, this);
        this.getServer().getPluginManager().registerEvents(new OnWorldLoadUnload(), this);
        this.getServer().getPluginManager().registerEvents(new OnChunkLoad(), this);

        /* Register the join-trigger source; failures are logged and ignored. */
        try {
            // A failure is logged and the remaining listeners and hooks still register.
            networkBootstrap.registerJoinTriggerSource();
        } catch (Throwable t) {
            RTP.log(Level.WARNING, "[RTP] setupBukkitEvents JoinTriggerSource registration failed; continuing: " + t.getMessage(), t);
        }

        /* Register the waitlist quit listener and, when a guard is provided,
         * add it as a sender check on the base /rtp command for players. */
        try {
            // The quit listener is registered even when no guard is returned.
            networkBootstrap.registerWaitlistQuitListener();
            Predicate<RTPCommandSender> guard =
                    networkBootstrap.waitlistCommandGuard();
            if (guard != null
                    && RTP.baseCommand instanceof
                            CoreRtpRoot cmd) {
                // The added check lets every non-player sender through, e.g. the console, and lets
                // a player through only when the guard accepts them.
                cmd.addSenderCheck(rs -> !(rs instanceof RTPPlayer) || guard.test(rs));
            }
        } catch (Throwable t) {
            RTP.log(Level.WARNING, "[RTP] setupBukkitEvents waitlist wiring failed; continuing: " + t.getMessage(), t);
        }

        // Called after all listeners, with this plugin as the owner.
        EffectsAPI.init(this);
        RTP.log(Level.FINE, "[RTP] setupBukkitEvents EXIT -- listeners registered");
    }

    /**
     * Runs one tick after enable; each integration is set up independently so one failure does not
     * block the others.
     */
    public void setupIntegrations() {
        RTP.log(Level.FINE, "[RTP] setupIntegrations ENTER");
        //reverse-bind economy
        if (RTPRuntime.economy() == null && Bukkit.getServer().getPluginManager().getPlugin("Vault") != null) {
            // Only when no economy is bound yet and Vault is present; permissions are set up too,
            // but the economy hook is bound only if Vault provided an economy.
            VaultChecker.setupEconomy();
            VaultChecker.setupPermissions();
            if (VaultChecker.getEconomy() != null) {
                /* Bind the Vault-backed implementation as the economy hook. */
                RTPAPI.hooks().economy().bind(new VaultChecker());
            }
        }

        // Initialize combat-tag integrations.
        try {
            RTP.log(Level.FINER, "[RTP] setupIntegrations invoking PvPIntegrations.setup");
            // On failure the warning says the native PvP tracker stays in use.
            PvPIntegrations.setup(this);
        } catch (Throwable t) {
            RTP.log(
                    Level.WARNING,
                    "[RTP] Failed to initialize combat-tag integrations;"
                            + " continuing with the native PvP tracker.",
                    t);
        }

        // Initialize hologram integrations.
        try {
            RTP.log(Level.FINER, "[RTP] setupIntegrations invoking HologramIntegrations.setup");
            // On failure the warning says the virtual hologram fallback stays in use.
            HologramIntegrations.setup(this);
        } catch (Throwable t) {
            RTP.log(
                    Level.WARNING,
                    "[RTP] Failed to initialize hologram integrations; continuing with virtual fallback.",
                    t);
        }

        RTP.log(Level.FINE, "[RTP] setupIntegrations EXIT");
    }
}
