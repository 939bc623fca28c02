/* Stand-in host (Bukkit): a Paper/Folia ScheduledTask over a task of the stand-in task engine. */
package stubs.bukkit;

import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;

public final class PaperTask implements ScheduledTask {
    private TaskEngine.Task task;
    private volatile boolean ranOnce;

    /** Wraps the consumer so it receives this task; bind the engine task with {@link #bind}. */
    public Runnable body(Consumer<ScheduledTask> consumer) {
        return () -> {
            ranOnce = true;
            consumer.accept(this);
        };
    }

    public PaperTask bind(TaskEngine.Task task) {
        this.task = task;
        return this;
    }

    @Override public Plugin getOwningPlugin() { return task.getOwner(); }

    @Override public boolean isRepeatingTask() { return task.isRepeating(); }

    @Override public CancelledState cancel() {
        if (task.isCancelled()) return CancelledState.CANCELLED_ALREADY;
        boolean running = task.isRunning();
        task.cancel();
        if (task.isRepeating()) return running ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.CANCELLED_BY_CALLER;
        if (running) return CancelledState.RUNNING;
        return ranOnce ? CancelledState.ALREADY_EXECUTED : CancelledState.CANCELLED_BY_CALLER;
    }

    @Override public ExecutionState getExecutionState() {
        if (task.isCancelled()) return task.isRunning() ? ExecutionState.CANCELLED_RUNNING : ExecutionState.CANCELLED;
        if (task.isRunning()) return ExecutionState.RUNNING;
        return ranOnce && !task.isRepeating() ? ExecutionState.FINISHED : ExecutionState.IDLE;
    }
}
