/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler (host API for building and running the plug-in without
 * a server): tick tasks on the stand-in task engine. On a server presented as Folia every call throws
 * UnsupportedOperationException, as Folia's legacy scheduler does. */
package org.bukkit.scheduler;

import java.util.List;

import org.bukkit.plugin.Plugin;

import stubs.bukkit.TaskEngine;

public class BukkitScheduler {
    private final TaskEngine engine;
    private final boolean folia;

    public BukkitScheduler(TaskEngine engine, boolean folia) {
        this.engine = engine;
        this.folia = folia;
    }

    private TaskEngine engine(Plugin plugin) {
        if (folia) throw new UnsupportedOperationException("The legacy Bukkit scheduler is not supported on Folia");
        // A null plugin passes this check, whereas Bukkit's scheduler rejects it with
        // IllegalArgumentException.
        if (plugin != null && !plugin.isEnabled()) {
            throw new org.bukkit.plugin.IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        return engine;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return engine(plugin).schedule(plugin, task, true, delay, 0, null, null);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return engine(plugin).schedule(plugin, task, true, delay, Math.max(1, period), null, null);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return runTaskLaterAsynchronously(plugin, task, 0); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return engine(plugin).schedule(plugin, task, false, delay, 0, null, null);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return engine(plugin).schedule(plugin, task, false, delay, Math.max(1, period), null, null);
    }

    public List<BukkitTask> getPendingTasks() { return engine(null).getPendingTasks(); }
}
