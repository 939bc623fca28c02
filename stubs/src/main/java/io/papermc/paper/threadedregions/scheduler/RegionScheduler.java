/* Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler (host API for building and
 * running the plug-in without a server): sync tick tasks of the region owning a chunk; the stand-in has one
 * region, ticked by the main thread. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

import stubs.bukkit.PaperTask;
import stubs.bukkit.TaskEngine;

public final class RegionScheduler {
    private final TaskEngine engine;

    public RegionScheduler(TaskEngine engine) { this.engine = engine; }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        run(plugin, world, chunkX, chunkZ, t -> run.run());
    }

    public void execute(Plugin plugin, Location location, Runnable run) {
        execute(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, run);
    }

    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, world, chunkX, chunkZ, task, 1);
    }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task);
    }

    /**
     * The world and chunk coordinates are ignored, and the task joins the one main-thread tick
     * queue like a global task; Folia instead runs it on the thread of the region that owns that
     * chunk.
     */
    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        GlobalRegionScheduler.checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.schedule(plugin, pt.body(task), true, delayTicks, 0, null, null));
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task, delayTicks);
    }

    /**
     * Ignores the world and chunk here too, as runDelayed does.
     */
    public ScheduledTask runAtFixedRate(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Delay and period ticks may not be <= 0");
        GlobalRegionScheduler.checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.schedule(plugin, pt.body(task), true, initialDelayTicks, periodTicks, null, null));
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        return runAtFixedRate(plugin, location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4, task,
                initialDelayTicks, periodTicks);
    }
}
