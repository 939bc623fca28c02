/*
 * The core's static front: logging (handed to RTPRuntime, which routes it to the server accessor
 * or buffers it during start-up) and the shared last-teleport time per player, kept as the latest
 * time reported for that player; also the /rtp command tree and the test commands' platform context.
 * Constructing it starts the core on the wired server accessor and scheduler: the configuration
 * (bundled defaults written into the plug-in's folder when missing) with advanced/logging.yml's
 * level set on the plug-in's or mod's logger, the teleport side (regions,
 * sessions, pulse), the startup BIT sweep, the actions of definitions/actions with their physical
 * triggers listening to the server's world events and their commands, and the core's player
 * lifecycle handling (a player who quits loses the teleport in progress). stop ends the teleport
 * side, the triggers, the actions' commands and that handling; the instance stays, so the
 * platform's last steps (the final database drain) still see a core.
 */
package io.github.garmerio.rtp.common;

import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.action.ActionManager;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitStartup;
import io.github.garmerio.rtp.common.commands.test.TestUmbrellaContext;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.enums.BitKeys;
import io.github.garmerio.rtp.common.configuration.enums.LoggingKeys;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.tools.BiomeActivity;
import io.github.garmerio.rtp.common.trigger.PhysicalTriggerManager;
import io.github.garmerio.server.api.PlayerLifecycleHook;
import io.github.garmerio.server.api.ServerAccessors;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/** Core entry point. */
public final class RTP {
    /** Last teleport time (epoch ms) per player, shared by every region. */
    public static final Map<UUID, Long> sharedLastTeleportTime = new ConcurrentHashMap<>();

    /** The /rtp command tree (a CoreRtpRoot once the platform has registered its commands). */
    public static volatile TreeCommand baseCommand;

    /** What the platform lends the /rtp test commands; null until the platform installs it. */
    public static volatile TestUmbrellaContext testUmbrellaContext;

    /** Which biomes online players are seen in. */
    public static final BiomeActivity biomeActivity = new BiomeActivity();

    private static volatile RTP instance;

    /** The lifecycle and world-event subscriptions of the running core, closed by stop. */
    private static final List<AutoCloseable> subscriptions = new CopyOnWriteArrayList<>();

    /** The plug-in or mod object the server accessor was started with. */
    private final Object plugin;

    public RTP() {
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        if (accessor == null) throw new IllegalStateException("the server accessor is not wired");
        this.plugin = accessor.plugin();
        instance = this;
        ActiveConfigs.set(new Configs(accessor.getPluginDirectory()));
        BitSeverityPolicy.loadFromConfig(ActiveConfigs.get().getParser(BitKeys.class));
        Object level = ActiveConfigs.get().getConfigValue(LoggingKeys.level, "INFO");
        try {
            accessor.logger().setLevel(Level.parse(String.valueOf(level).toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException e) {
            log(Level.WARNING, "[RTP] advanced/logging.yml level " + level + " is no log level; the logger keeps its own");
        }
        ActiveSelection.start();
        RtpBitStartup.schedule();
        ActionManager actions = new ActionManager();
        ActionServices.setActionManager(actions);
        ActionConfigLoader.loadActionsDirectory(new File(accessor.getPluginDirectory(), "definitions/actions"), actions);
        subscriptions.add(actions);
        subscriptions.add(PhysicalTriggerManager.instance().subscribe(ServerAccessors.worldEventHook()));
        PlayerLifecycleHook lifecycle = accessor.getPlayerLifecycleHook();
        if (lifecycle != null) {
            try {
                subscriptions.add(lifecycle.onPlayerJoin(id -> log(Level.FINE, "[RTP] player " + id + " joined")));
                subscriptions.add(lifecycle.onPlayerQuit(id -> {
                    log(Level.FINE, "[RTP] player " + id + " quit");
                    RTPAPI.cancel(id);
                }));
            } catch (Exception e) {
                log(Level.WARNING, "[RTP] player lifecycle handling not subscribed: " + e.getMessage());
            }
        }
    }

    /** The running core, or null before the first start. */
    public static RTP getInstance() {
        return instance;
    }

    public Object getPlugin() {
        return plugin;
    }

    /** Ends the teleport side (the region pulse stops, held landings are let go) and the lifecycle handling. */
    public static void stop() {
        for (AutoCloseable subscription : subscriptions) {
            try {
                subscription.close();
            } catch (Exception e) {
                log(Level.FINE, "[RTP] lifecycle subscription close failed: " + e.getMessage());
            }
        }
        subscriptions.clear();
        ActiveSelection.stop();
    }

    public static void log(Level level, String msg) {
        RTPRuntime.log(level, msg);
    }

    public static void log(Level level, String msg, Throwable throwable) {
        RTPRuntime.log(level, msg, throwable);
    }

    /** Records a teleport time; an older time than the one held is ignored. */
    public static void updateSharedLastTeleportTime(UUID playerId, long epochMs) {
        sharedLastTeleportTime.merge(playerId, epochMs, Math::max);
    }
}
