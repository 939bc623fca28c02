/*
 * A queue of tasks drained a slice at a time by a runner. Subclasses decide how much runs per call
 * of execute; execute returns true once the queue is empty (or the pipe is stopped). add queues a
 * task; stop makes the pipe drop its queue and run nothing more.
 */
package io.github.garmerio.rtp.common.tasks;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Queue of tasks run in slices. */
public abstract class RTPTaskPipe {
    protected final Queue<Runnable> runnables = new ConcurrentLinkedQueue<>();
    protected volatile boolean stop;

    public void add(Runnable runnable) {
        if (!stop) runnables.add(runnable);
    }

    public void stop() {
        stop = true;
        runnables.clear();
    }

    /** Runs one slice with no time limit. */
    public abstract boolean execute();

    /** Runs one slice within {@code availableTime} nanoseconds. */
    public abstract boolean execute(long availableTime);

    /** Same, sharing with other pipes the flag that some task already ran this pass. */
    public abstract boolean execute(long availableTime, AtomicBoolean sharedRanAny);
}
