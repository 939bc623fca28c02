/*
 * Holds the selection of the running core (null until started). start builds the core's
 * teleport side from the active configuration: the player sessions, the task dispatcher, the
 * regions and world mappings, saved scans to resume, and the background pulse that prepares
 * landings (every TickBudget period, within SelectionAPI's default budget less the compute
 * governor's async debt, skipped while the server is unhealthy); a lobby server (NetworkHooks
 * lobbyMode) resumes no scans and runs neither the pulse nor the scan drain. Its pacing runs beside it: each
 * server tick marks a new tick started for the health gate's stall check, the governor (fed by
 * the runtime signals) re-evaluates every 5 ticks, the processing locks nothing claims are swept
 * every 5 seconds, and the scan tasks left idle are drained every period. The pulse reports its
 * span and each region's turn (time, landings started) to the governor; it and the scan drain
 * report their CPU time to the signals. stop ends all of these and lets go of the held landings.
 */
package io.github.garmerio.rtp.common.selection;

import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.github.garmerio.rtp.common.lifecycle.RegionTaskCoordinator;
import io.github.garmerio.rtp.common.network.NetworkHooks;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tasks.teleport.TeleportPipelineTask;
import io.github.garmerio.rtp.common.tasks.tick.MiscTasks;
import io.github.garmerio.rtp.common.tasks.tick.RuntimeSignalSource;
import io.github.garmerio.rtp.common.tasks.tick.ScanTaskProcessing;
import io.github.garmerio.rtp.common.tasks.tick.TickBudget;
import io.github.garmerio.rtp.common.tools.ProcessingLockSweeper;
import io.github.garmerio.rtp.common.tools.ServerHealthGate;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;

import java.util.logging.Level;

public final class ActiveSelection {
    private static volatile SelectionAPI selection;
    private static volatile Object pulse;
    private static volatile Object[] pacing = new Object[0];
    private static volatile ScanTaskProcessing scanDrain;
    private static int paceRuns;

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
        TickBudget.refresh();
        ComputeGovernor.setActive(new ComputeGovernor(RuntimeSignalSource.instance()));
        SelectionAPI loaded = SelectionAPI.load(configs);
        selection = loaded;
        // A lobby server prepares no landings: no saved scans resumed, no region pulse, no scan drain.
        boolean lobby = NetworkHooks.lobbyMode();
        for (Region region : loaded.permRegionLookup.values()) {
            if (!lobby) MiscTasks.startup().add(() -> Region.taskDispatcher().resumeScan(region));
        }
        RTPScheduler scheduler = RTPRuntime.scheduler();
        if (scheduler != null && pacing.length == 0) {
            long period = Math.max(1, TickBudget.backgroundPeriodTicks());
            pulse = lobby ? null : scheduler.runTaskTimerAsynchronously(ActiveSelection::pulse, period, period);
            ScanTaskProcessing drain = new ScanTaskProcessing();
            scanDrain = drain;
            pacing = new Object[]{
                    scheduler.runTaskTimer(ServerHealthGate::tickStarted, 1, 1),
                    scheduler.runTaskTimerAsynchronously(ActiveSelection::pace, 5, 5),
                    lobby ? null : scheduler.runTaskTimerAsynchronously(() -> backgroundCpu(drain), period, period)};
        }
        RTPRuntime.log(Level.INFO, "[RTP] regions loaded: " + loaded.permRegionLookup.keySet());
        return loaded;
    }

    private static void pulse() {
        SelectionAPI current = selection;
        if (current == null || ServerHealthGate.shouldPause()) return;
        ComputeGovernor governor = ComputeGovernor.active();
        long start = System.nanoTime();
        long deadline = start + governor.beginBackgroundAsyncPhase(SelectionAPI.defaultBudgetNanos());
        for (Region region : current.permRegionLookup.values()) {
            if (System.nanoTime() > deadline) break;
            long turn = System.nanoTime();
            int before = region.inFlightCalculations.get();
            try {
                backgroundCpu(region::execute);
            } catch (RuntimeException e) {
                RTPRuntime.log(Level.WARNING, "[RTP] region " + region.name + " pulse failed", e);
            }
            int started = Math.max(0, region.inFlightCalculations.get() - before);
            governor.recordTurnUnitCosts(region.name, System.nanoTime() - turn, started, 0);
            governor.debitRegionUnits(region.name, started);
        }
        governor.endAsyncPulse(System.nanoTime() - start, TickBudget.asyncNanos());
    }

    /** The governor re-evaluates (at most every 250 ms); every 20th run sweeps the processing locks. */
    private static void pace() {
        ComputeGovernor.active().maybeEvaluate(System.nanoTime());
        if (++paceRuns % 20 == 0) ProcessingLockSweeper.sweep();
    }

    /** Runs RTP background work on this thread and reports its CPU time to the runtime signals. */
    private static void backgroundCpu(Runnable work) {
        long before = RuntimeSignalSource.currentThreadCpuTimeNanos();
        try {
            work.run();
        } finally {
            if (before >= 0) RuntimeSignalSource.instance().recordRtpBackgroundCpuNanos(RuntimeSignalSource.currentThreadCpuTimeNanos() - before);
        }
    }

    /** Ends the pulse and lets go of the held landings. */
    public static void stop() {
        Object handle = pulse;
        pulse = null;
        if (scanDrain != null) scanDrain.setCancelled(true);
        if (RTPRuntime.scheduler() != null) {
            RTPRuntime.scheduler().cancelTask(handle);
            for (Object timer : pacing) RTPRuntime.scheduler().cancelTask(timer);
        }
        pacing = new Object[0];
        ServerHealthGate.tickFinished();
        SelectionAPI current = selection;
        selection = null;
        if (current != null) current.clear();
    }
}
