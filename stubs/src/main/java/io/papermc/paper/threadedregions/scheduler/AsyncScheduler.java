/* Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.AsyncScheduler (host API for building and running
 * the plug-in without a server): tasks on the stand-in's worker threads, timed by the wall clock. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import stubs.bukkit.PaperTask;
import stubs.bukkit.TaskEngine;

public final class AsyncScheduler {
    private final TaskEngine engine;

    public AsyncScheduler(TaskEngine engine) { this.engine = engine; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        GlobalRegionScheduler.checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.scheduleTimed(plugin, pt.body(task), 0, 0, TimeUnit.MILLISECONDS));
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        GlobalRegionScheduler.checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.scheduleTimed(plugin, pt.body(task), Math.max(1, delay), 0, unit));
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        if (period < 1) throw new IllegalArgumentException("Period may not be <= 0");
        GlobalRegionScheduler.checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.scheduleTimed(plugin, pt.body(task), initialDelay, period, unit));
    }
}
