/* Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (host API for building and running the plug-in without a server). */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    boolean isRepeatingTask();

    CancelledState cancel();

    ExecutionState getExecutionState();

    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }

    enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }
}
