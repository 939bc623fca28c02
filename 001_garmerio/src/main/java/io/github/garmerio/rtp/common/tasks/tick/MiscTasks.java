/*
 * A plain queue of tasks run in order. startup() is the queue of the core's start-up work, drained
 * by the platform's enable (right away, on the next tick, and once more at the end). execute runs
 * tasks until the queue is empty or the time given (nanoseconds) is spent; a task that throws is
 * logged and dropped.
 */
package io.github.garmerio.rtp.common.tasks.tick;

import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tasks.RTPTaskPipe;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public final class MiscTasks extends RTPTaskPipe {
    private static final MiscTasks STARTUP = new MiscTasks();

    public static MiscTasks startup() {
        return STARTUP;
    }

    public int size() {
        return runnables.size();
    }

    @Override
    public boolean execute() {
        return execute(Long.MAX_VALUE);
    }

    @Override
    public boolean execute(long availableTime) {
        return execute(availableTime, new AtomicBoolean());
    }

    @Override
    public boolean execute(long availableTime, AtomicBoolean sharedRanAny) {
        long start = System.nanoTime();
        while (!stop) {
            Runnable task = runnables.poll();
            if (task == null) break;
            sharedRanAny.set(true);
            try {
                task.run();
            } catch (RuntimeException e) {
                RTPRuntime.log(Level.WARNING, "[RTP] startup task failed", e);
            }
            if (System.nanoTime() - start >= availableTime) break;
        }
        return stop || runnables.isEmpty();
    }
}
