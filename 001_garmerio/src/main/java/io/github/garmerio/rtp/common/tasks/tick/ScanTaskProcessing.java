/*
 * Drains the current scan tasks in one pass, skipping any already running, and runs each one to
 * completion on the calling thread. Cancellation is checked before starting and after each task,
 * so a cancel takes effect between tasks.
 */
package io.github.garmerio.rtp.common.tasks.tick;

import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.rtp.common.tasks.scan.ScanTask;
import io.github.garmerio.rtp.common.tasks.scan.ScanTasks;

import java.util.Map;

/**
 * Runs every current {@link ScanTask} that is not already running, stopping
 * early once this runnable is cancelled.
 */
public final class ScanTaskProcessing extends RTPRunnable {

    @Override
    protected String sparkFrameName() {
        return "rtp_scan_drain";
    }

    @Override
    public void run() {
        if (isCancelled()) return;
        for (Map.Entry<String, ScanTask> e : ScanTasks.current().entrySet()) {
            if (e.getValue().isRunning()) continue;

            e.getValue().run();
            if (isCancelled()) return;
        }
    }

}
