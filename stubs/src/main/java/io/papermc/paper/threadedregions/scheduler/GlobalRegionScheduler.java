/* Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (host API for building and
 * running the plug-in without a server): sync tick tasks of the global region (the stand-in's main thread). */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

import stubs.bukkit.PaperTask;
import stubs.bukkit.TaskEngine;

public final class GlobalRegionScheduler {
    private final TaskEngine engine;

    public GlobalRegionScheduler(TaskEngine engine) { this.engine = engine; }

    static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    public void execute(Plugin plugin, Runnable run) { run(plugin, t -> run.run()); }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 1); }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.schedule(plugin, pt.body(task), true, delayTicks, 0, null, null));
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1) throw new IllegalArgumentException("Initial delay ticks may not be <= 0");
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        checkEnabled(plugin);
        PaperTask pt = new PaperTask();
        return pt.bind(engine.schedule(plugin, pt.body(task), true, initialDelayTicks, periodTicks, null, null));
    }
}
