/*
 * Base of the plug-in's own tasks: cancellable, delayable, optionally bound to a location (so a
 * region-threaded scheduler runs it where that location lives). runWithTracking skips a cancelled
 * task and otherwise runs it with the thread named after the task's frame name, so a profiler or
 * thread dump shows which task is running; the old thread name comes back afterwards.
 */
package io.github.garmerio.rtp.common.tasks;

import io.github.garmerio.rtp.api.world.RTPLocation;

/** Plug-in task. */
public abstract class RTPRunnable implements Runnable, RTPCancellable, RTPDelayable {
    private volatile boolean cancelled;
    private volatile long delay;
    private volatile RTPLocation location;

    protected RTPRunnable() {
    }

    protected RTPRunnable(RTPLocation location, long delay) {
        this.location = location;
        this.delay = delay;
    }

    /** Name shown for this task while it runs. */
    protected String sparkFrameName() {
        return getClass().getSimpleName();
    }

    public void runWithTracking() {
        if (cancelled) return;
        Thread thread = Thread.currentThread();
        String previous = thread.getName();
        thread.setName(previous + " [" + sparkFrameName() + "]");
        try {
            run();
        } finally {
            thread.setName(previous);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public long getDelay() {
        return delay;
    }

    @Override
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** Where the task must run, or null for anywhere. */
    public RTPLocation getLocation() {
        return location;
    }
}
