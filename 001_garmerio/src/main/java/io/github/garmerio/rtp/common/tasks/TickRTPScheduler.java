/*
 * The RTP scheduler of the mods (Fabric, NeoForge), whose hosts have no scheduler of their own to
 * lend: synchronous tasks wait in a list until the server tick they are due on (tick() runs them on
 * the server thread; the mod calls it from every server tick), asynchronous ones run on a small pool of
 * daemon threads, and timers are re-queued one period later each time they run. A delay of 0 runs
 * on the next tick. Region- and player-bound tasks run like the plain ones, since the server has
 * one main thread. shutdown cancels everything queued and stops the pool.
 */
package io.github.garmerio.rtp.common.tasks;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.scheduling.TrackedRTPTask;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public final class TickRTPScheduler implements RTPScheduler {

    /** One queued task; the handle runTaskTimer gives out. */
    private static final class Task {
        final Runnable runnable;
        final long period;
        final boolean async;
        long dueTick;
        volatile boolean cancelled;

        Task(Runnable runnable, long dueTick, long period, boolean async) {
            this.runnable = runnable;
            this.dueTick = dueTick;
            this.period = period;
            this.async = async;
        }
    }

    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "RTP async " + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    /** Guarded by this. */
    private final List<Task> queued = new ArrayList<>();
    /** Guarded by this. */
    private long currentTick;

    /** Runs the tasks due now; called once per server tick on the server thread. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = queued.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.dueTick <= currentTick) {
                    due.add(task);
                    if (task.period > 0) task.dueTick = currentTick + task.period;
                    else it.remove();
                }
            }
        }
        for (Task task : due) {
            if (task.async) pool.execute(() -> runLogged(task.runnable));
            else runLogged(task.runnable);
        }
    }

    /** Cancels every queued task and stops the worker threads. */
    public void shutdown() {
        synchronized (this) {
            queued.forEach(task -> task.cancelled = true);
            queued.clear();
        }
        pool.shutdownNow();
    }

    private static void runLogged(Runnable runnable) {
        try {
            if (runnable instanceof RTPRunnable task) task.runWithTracking();
            else runnable.run();
        } catch (RuntimeException | LinkageError e) {
            RTPRuntime.log(Level.WARNING, "[RTP] scheduled task failed", e);
        }
    }

    private synchronized Task queue(Runnable runnable, long delayTicks, long periodTicks, boolean async) {
        Task task = new Task(runnable, currentTick + Math.max(1, delayTicks), Math.max(0, periodTicks), async);
        queued.add(task);
        return task;
    }

    @Override
    public TrackedRTPTask runTaskAsynchronously(Runnable runnable) {
        TrackedRTPTask task = new TrackedRTPTask(runnable);
        pool.execute(() -> runLogged(task));
        return task;
    }

    @Override
    public void runTask(Runnable runnable) {
        queue(runnable, 0, 0, false);
    }

    @Override
    public void runTaskLater(Runnable runnable, long delayTicks) {
        queue(runnable, delayTicks, 0, false);
    }

    @Override
    public Object runTaskTimer(Runnable runnable, long delayTicks, long periodTicks) {
        return queue(runnable, delayTicks, Math.max(1, periodTicks), false);
    }

    @Override
    public Object runTaskTimerAsynchronously(Runnable runnable, long delayTicks, long periodTicks) {
        return queue(runnable, delayTicks, Math.max(1, periodTicks), true);
    }

    @Override
    public void cancelTask(Object taskHandle) {
        if (taskHandle instanceof Task task) task.cancelled = true;
    }

    @Override
    public void runTaskForPlayer(RTPPlayer player, RTPRunnable runnable, long delayTicks) {
        runTaskLater(runnable, delayTicks);
    }

    @Override
    public void runTask(RTPLocation location, Runnable runnable) {
        runTask(runnable);
    }

    @Override
    public void runTask(RTPWorld<?> world, int cx, int cz, Runnable runnable) {
        runTask(runnable);
    }

    @Override
    public Object runTaskTimer(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks, long periodTicks) {
        return runTaskTimer(runnable, delayTicks, periodTicks);
    }

    @Override
    public void runTaskLater(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks) {
        runTaskLater(runnable, delayTicks);
    }
}
