/* Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (host API for building and
 * running the plug-in without a server): sync tick tasks that follow an entity; once the entity is removed
 * (a player quit) a task runs its retired callback instead, and new tasks are refused (null). */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

import stubs.bukkit.PaperTask;
import stubs.bukkit.TaskEngine;

public final class EntityScheduler {
    private final TaskEngine engine;
    private final Entity entity;

    public EntityScheduler(TaskEngine engine, Entity entity) {
        this.engine = engine;
        this.entity = entity;
    }

    public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
        return runDelayed(plugin, t -> run.run(), retired, Math.max(1, delay)) != null;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (delayTicks < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        GlobalRegionScheduler.checkEnabled(plugin);
        if (entity.isRetired()) return null;
        PaperTask pt = new PaperTask();
        return pt.bind(engine.schedule(plugin, pt.body(task), true, delayTicks, 0, entity, retired));
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                       long initialDelayTicks, long periodTicks) {
        if (initialDelayTicks < 1 || periodTicks < 1) throw new IllegalArgumentException("Delay and period ticks may not be <= 0");
        GlobalRegionScheduler.checkEnabled(plugin);
        if (entity.isRetired()) return null;
        PaperTask pt = new PaperTask();
        return pt.bind(engine.schedule(plugin, pt.body(task), true, initialDelayTicks, periodTicks, entity, retired));
    }
}
