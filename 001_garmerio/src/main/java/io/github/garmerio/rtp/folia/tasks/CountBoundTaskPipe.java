/*
 * Drains the inherited runnables queue in bounded batches, running at most maxTasksPerTick tasks
 * per call and checking the time limit only after some task has run. Cancelled tasks are
 * discarded. Tasks still waiting on a delay are held aside and requeued with that delay lowered by
 * one. Every failure is logged rather than thrown, and the result tells whether the queue ended up
 * empty.
 */
package io.github.garmerio.rtp.folia.tasks;

import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tasks.RTPCancellable;
import io.github.garmerio.rtp.common.tasks.RTPDelayable;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.rtp.common.tasks.RTPTaskPipe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Runs up to {@code maxTasksPerTick} tasks per call, within the available time once
 * at least one task has run. Tasks with a {@link RTPLocation} are dispatched to their
 * location through the installed {@link RTPScheduler}; tasks without location run
 * inline isolated from each other.
 */
public class CountBoundTaskPipe extends RTPTaskPipe {
    private final Plugin plugin;
    private final int maxTasksPerTick;

    public CountBoundTaskPipe(Plugin plugin, int maxTasksPerTick) {
        this.plugin = plugin;
        // Values of zero or below become 1, so each call can still run at least one task.
        this.maxTasksPerTick = Math.max(1, maxTasksPerTick);
    }

    @Override
    public boolean execute() {
        // Long.MAX_VALUE leaves the task count as the only limit.
        return execute(Long.MAX_VALUE);
    }

    @Override
    public boolean execute(long availableTime) {
        return execute(availableTime, new AtomicBoolean(false));
    }

    @Override
    public boolean execute(long availableTime, AtomicBoolean sharedRanAny) {
        if (stop) return true;
        if (runnables.isEmpty()) return true;
        // False because tasks remain queued but no time is left to run them.
        if (availableTime <= 0L) return false;

        // When several pipes share one tracker, only the first task across all of them escapes the
        // time check. For example, with availableTime of 1 ns, one task runs and the next loop
        // test then fails on elapsed time.
        final AtomicBoolean ranTracker = sharedRanAny != null ? sharedRanAny : new AtomicBoolean(false);
        final long start = System.nanoTime();
        final List<Runnable> delayed = new ArrayList<>();
        int budget = 0;
        try {
            while (budget < maxTasksPerTick && (!ranTracker.get() || System.nanoTime() - start < availableTime)) {
                if (stop) return true;
                final Runnable runnable = runnables.poll();
                if (runnable == null) break;

                if (isCancelled(runnable)) continue;
                // Delayed tasks use none of the budget.
                if (runnable instanceof RTPDelayable delayable && delayable.getDelay() > 0L) {
                    delayed.add(runnable);
                    continue;
                }

                // Counted at dispatch, so regional tasks use budget even though they run later.
                budget++;
                ranTracker.set(true);

                final RTPLocation location = runnable instanceof RTPRunnable rtpRunnable ? rtpRunnable.getLocation() : null;
                if (location == null) {
                    runIsolated(runnable);
                } else {
                    dispatchToRegion(location, runnable);
                }
            }
        } finally {
            // Runs on early return and on exceptions too. A task with delay 2 is held on two polls
            // and runs on the third.
            for (Runnable runnable : delayed) {
                RTPDelayable delayable = (RTPDelayable) runnable;
                delayable.setDelay(delayable.getDelay() - 1L);
            }
            // After stop, held tasks are dropped instead of requeued.
            if (!stop) runnables.addAll(delayed);
        }
        // Requeued delayed tasks make this false.
        return runnables.isEmpty();
    }

    private static boolean isCancelled(Runnable runnable) {
        return runnable instanceof RTPCancellable cancellable && cancellable.isCancelled();
    }

    private static void runIsolated(Runnable runnable) {
        try {
            if (runnable instanceof RTPRunnable rtpRunnable) rtpRunnable.runWithTracking();
            else runnable.run();
        } catch (Throwable t) {
            RTP.log(Level.WARNING, "[RTP] Count-bound pipe task failed: " + t.getMessage(), t);
        }
    }

    private static void dispatchToRegion(RTPLocation location, Runnable runnable) {
        try {
            // Prefer the server accessor's scheduler, falling back to the runtime scheduler.
            RTPScheduler scheduler = RTPRuntime.serverAccessor() != null
                    ? RTPRuntime.serverAccessor().getScheduler() : null;
            if (scheduler == null) scheduler = RTPRuntime.scheduler();
            if (scheduler == null) throw new IllegalStateException("no scheduler installed for region-bound task");
            // Cancellation is checked again because the task may be cancelled before the scheduler
            // runs it.
            scheduler.runTask(location, () -> {
                if (!isCancelled(runnable)) runIsolated(runnable);
            });
        } catch (Throwable t) {
            // A failed dispatch is only logged; the task is not requeued.
            RTP.log(Level.WARNING, "[RTP] Count-bound pipe regional dispatch failed: " + t.getMessage(), t);
        }
    }
}
