/*
 * An asynchronous task as the scheduler tracks it: run skips the task once it has been cancelled,
 * and setCancelled also flags the wrapped task when that task is itself cancellable.
 */
package io.github.garmerio.rtp.api.scheduling;

import io.github.garmerio.rtp.common.tasks.RTPCancellable;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;

/** Scheduler-tracked task. */
public class TrackedRTPTask implements Runnable, RTPCancellable {
    private final Runnable task;
    private volatile boolean cancelled;

    public TrackedRTPTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (cancelled) return;
        if (task instanceof RTPRunnable runnable) runnable.runWithTracking();
        else task.run();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        if (task instanceof RTPCancellable cancellable) cancellable.setCancelled(cancelled);
    }
}
