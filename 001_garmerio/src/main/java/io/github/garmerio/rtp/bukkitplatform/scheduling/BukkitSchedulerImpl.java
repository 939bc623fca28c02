/*
 * The core's scheduler on Bukkit, Paper and Folia, owned by one plug-in. Elsewhere than Folia every
 * task goes to the Bukkit scheduler (main thread or async pool). On Folia, main-thread work goes
 * to the global region scheduler, chunk- and location-bound work to the owning region, player work
 * to the player's entity scheduler and async work to the async scheduler (ticks are 50 ms there).
 * Timer handles are the platform's task objects; cancelTask cancels either kind. Generation counts
 * as saturated when this scheduler holds back generation and the server generation budget is full;
 * the version schedulers that extend it never hold back.
 */
package io.github.garmerio.rtp.bukkitplatform.scheduling;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.scheduling.TrackedRTPTask;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.rtp.common.tools.GenerationBudget;

import java.util.concurrent.TimeUnit;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** {@link RTPScheduler} over the Bukkit and Folia schedulers. */
public class BukkitSchedulerImpl implements RTPScheduler {
    protected final JavaPlugin plugin;
    private final boolean folia;

    public BukkitSchedulerImpl(JavaPlugin plugin) {
        this.plugin = plugin;
        boolean f;
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            f = true;
        } catch (ClassNotFoundException e) {
            f = false;
        }
        this.folia = f;
    }

    /** Whether generation may be held back while the server generation budget is full. */
    protected boolean holdsBackGeneration() {
        return true;
    }

    @Override
    public boolean isGenerationSaturated(RTPWorld<?> world) {
        return holdsBackGeneration() && GenerationBudget.server().saturated();
    }

    @Override
    public boolean isPrimaryThread() {
        return folia ? Bukkit.isGlobalTickThread() : Bukkit.isPrimaryThread();
    }

    @Override
    public TrackedRTPTask runTaskAsynchronously(Runnable runnable) {
        TrackedRTPTask tracked = new TrackedRTPTask(runnable);
        if (folia) Bukkit.getAsyncScheduler().runNow(plugin, t -> tracked.run());
        else Bukkit.getScheduler().runTaskAsynchronously(plugin, tracked);
        return tracked;
    }

    @Override
    public void runTask(Runnable runnable) {
        if (folia) Bukkit.getGlobalRegionScheduler().execute(plugin, runnable);
        else Bukkit.getScheduler().runTask(plugin, runnable);
    }

    @Override
    public void runTaskLater(Runnable runnable, long delayTicks) {
        if (folia) Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> runnable.run(), Math.max(1L, delayTicks));
        else Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
    }

    @Override
    public Object runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) {
        if (folia) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> runnable.run(),
                    Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
    }

    @Override
    public Object runTaskTimerAsynchronously(Runnable runnable, long delayTicks, long periodTicks) {
        if (folia) {
            return Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> runnable.run(),
                    delayTicks * 50L, Math.max(1L, periodTicks) * 50L, TimeUnit.MILLISECONDS);
        }
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, runnable, delayTicks, periodTicks);
    }

    @Override
    public void cancelTask(Object taskHandle) {
        if (taskHandle instanceof BukkitTask task) task.cancel();
        else if (taskHandle instanceof ScheduledTask task) task.cancel();
    }

    @Override
    public void runTaskForPlayer(RTPPlayer player, RTPRunnable runnable, long delayTicks) {
        Player p = folia && player != null ? Bukkit.getPlayer(player.uuid()) : null;
        if (p != null) {
            p.getScheduler().runDelayed(plugin, t -> runnable.runWithTracking(), null, Math.max(1L, delayTicks));
        } else {
            runTaskLater(runnable::runWithTracking, delayTicks);
        }
    }

    @Override
    public void runTask(RTPLocation location, Runnable runnable) {
        runTask(location.world(), location.x() >> 4, location.z() >> 4, runnable);
    }

    @Override
    public void runTask(RTPWorld<?> world, int cx, int cz, Runnable runnable) {
        World w = folia ? bukkitWorld(world) : null;
        if (w != null) Bukkit.getRegionScheduler().execute(plugin, w, cx, cz, runnable);
        else runTask(runnable);
    }

    @Override
    public Object runTaskTimer(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks, long periodTicks) {
        World w = folia ? bukkitWorld(world) : null;
        if (w == null) return runTaskTimer(runnable, delayTicks, periodTicks);
        return Bukkit.getRegionScheduler().runAtFixedRate(plugin, w, cx, cz, t -> runnable.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    @Override
    public void runTaskLater(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks) {
        World w = folia ? bukkitWorld(world) : null;
        if (w != null) Bukkit.getRegionScheduler().runDelayed(plugin, w, cx, cz, t -> runnable.run(), Math.max(1L, delayTicks));
        else runTaskLater(runnable, delayTicks);
    }

    private static World bukkitWorld(RTPWorld<?> world) {
        return world == null ? null : Bukkit.getWorld(world.id());
    }
}
