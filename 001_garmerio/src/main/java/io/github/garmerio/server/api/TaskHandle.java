/*
 * A handle to work handed to a TaskScheduler. cancel runs the scheduler's cancel action once;
 * isCancelled reports whether cancel was called.
 */
package io.github.garmerio.server.api;

import java.util.concurrent.atomic.AtomicBoolean;

/** Cancellable handle returned by {@link TaskScheduler}. */
public interface TaskHandle {

    void cancel();

    boolean isCancelled();

    /** A handle whose first cancel runs {@code onCancel}; later cancels do nothing. */
    static TaskHandle of(Runnable onCancel) {
        AtomicBoolean cancelled = new AtomicBoolean();
        return new TaskHandle() {
            @Override
            public void cancel() {
                if (cancelled.compareAndSet(false, true) && onCancel != null) onCancel.run();
            }

            @Override
            public boolean isCancelled() {
                return cancelled.get();
            }
        };
    }
}
