/*
 * Holds the selection of the running core (null until started). start builds the core's
 * teleport side from the active configuration: the player sessions, the task dispatcher, the
 * regions and world mappings, saved scans to resume, and the background pulse that prepares
 * landings (every TickBudget period, within SelectionAPI's default budget, skipped while the
 * server is unhealthy). stop ends the pulse
 * and lets go of the held landings.
 */
package io.github.garmerio.rtp.common.selection;

import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.lifecycle.RegionTaskCoordinator;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tasks.teleport.TeleportPipelineTask;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.common.tasks.tick.TickBudget;
import io.github.garmerio.rtp.common.tools.ServerHealthGate;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;

import java.util.logging.Level;

public final class ActiveSelection {
    private static volatile SelectionAPI selection;
    private static volatile Object pulse;

    private ActiveSelection() {
    }

    public static SelectionAPI get() {
        return selection;
    }

    public static void set(SelectionAPI active) {
        selection = active;
    }

    /**
     * Starts the teleport side of the core. Needs ActiveConfigs set and the runtime's server
     * accessor and scheduler wired; resuming saved scans goes to the startup task queue.
     */
    public static SelectionAPI start() {
        Configs configs = ActiveConfigs.get();
        if (configs == null) throw new IllegalStateException("ActiveConfigs is not set");
        if (TeleportSessions.current() == null) TeleportSessions.setCurrent(new TeleportSessions());
        Region.setTaskDispatcher(new RegionTaskCoordinator());
        TeleportPipelineTask.ConfigCache.refresh();
        SelectionAPI loaded = SelectionAPI.load(configs);
        selection = loaded;
        for (Region region : loaded.permRegionLookup.values()) {
            MiscTasks.startup().add(() -> Region.taskDispatcher().resumeScan(region));
        }
        RTPScheduler scheduler = RTPRuntime.scheduler();
        if (scheduler != null && pulse == null) {
            long period = Math.max(1, TickBudget.backgroundPeriodTicks());
            pulse = scheduler.runTaskTimerAsynchronously(ActiveSelection::pulse, period, period);
        }
        RTPRuntime.log(Level.INFO, "[RTP] regions loaded: " + loaded.permRegionLookup.keySet());
        return loaded;
    }

    private static void pulse() {
        SelectionAPI current = selection;
        if (current == null || ServerHealthGate.shouldPause()) return;
        long deadline = System.nanoTime() + SelectionAPI.defaultBudgetNanos();
        for (Region region : current.permRegionLookup.values()) {
            if (System.nanoTime() > deadline) break;
            try {
                region.execute();
            } catch (RuntimeException e) {
                RTPRuntime.log(Level.WARNING, "[RTP] region " + region.name + " pulse failed", e);
            }
        }
    }

    /** Ends the pulse and lets go of the held landings. */
    public static void stop() {
        Object handle = pulse;
        pulse = null;
        if (handle != null && RTPRuntime.scheduler() != null) RTPRuntime.scheduler().cancelTask(handle);
        SelectionAPI current = selection;
        selection = null;
        if (current != null) current.clear();
    }
}
