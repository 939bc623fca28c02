/*
 * The Bukkit start's wiring. wireServerAccessorAndScheduler makes the core's server accessor
 * (BukkitRTPServerAccessor, bound to the plug-in later by its start) and scheduler (the version
 * scheduler, one for every supported version) the runtime's; false when that fails.
 * registerRtpAndWildCommands builds the /rtp tree, adds the Bukkit heat-map probe under /rtp test
 * and registers the tree with the server as /rtp with the alias /wild (executor and
 * tab-completion through the accessor's command bridge).
 */
package io.github.garmerio.rtp.bukkit;

import io.github.garmerio.rtp.bukkit.commands.test.TestTeleportHeatmapCmd;
import io.github.garmerio.rtp.bukkitplatform.server.BukkitRTPServerAccessor;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.CoreRtpRoot;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.paper_v1_21_R1.scheduling.BukkitSchedulerImpl;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** Wiring steps of the Bukkit start. */
public final class BootstrapSupport {
    private BootstrapSupport() {
    }

    public static boolean wireServerAccessorAndScheduler(JavaPlugin plugin, String phase) {
        try {
            RTPRuntime.setServerAccessor(new BukkitRTPServerAccessor());
            RTPRuntime.setScheduler(new BukkitSchedulerImpl(plugin));
            RTP.log(Level.FINE, "[RTP] " + phase + " server accessor and scheduler wired ("
                    + RTPRuntime.serverAccessor().getPlatform() + ")");
            return true;
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "[RTP] " + phase + " could not wire the server accessor and scheduler", e);
            return false;
        }
    }

    public static void registerRtpAndWildCommands(JavaPlugin plugin) {
        CoreRtpRoot root = new CoreRtpRoot();
        new TestTeleportHeatmapCmd(root.getCommandLookup().get("test"));
        RTPRuntime.serverAccessor().registerCommands(root, "wild");
        RTP.log(Level.FINE, "[RTP] /rtp and /wild registered for " + plugin.getName());
    }
}
