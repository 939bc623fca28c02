/*
 * Runs a callback through the runtime scheduler when one exists, otherwise runs it immediately on
 * the calling thread.
 */
package io.github.garmerio.rtp.common.economy;

import io.github.garmerio.rtp.common.runtime.RTPRuntime;

/**
 * Routes a fire-and-forget callback through the runtime scheduler when one is available,
 * otherwise runs it inline.
 */
public final class EconomyHop {

    private EconomyHop() {
    }

    /** Runs {@code task} via the runtime scheduler, or directly if there is none. */
    public static void run(Runnable task) {
        // The scheduler is looked up twice, once for the null check and again to submit the task.
        if (RTPRuntime.scheduler() == null) {
            task.run();
        } else {
            RTPRuntime.scheduler().runTask(task);
        }
    }
}
