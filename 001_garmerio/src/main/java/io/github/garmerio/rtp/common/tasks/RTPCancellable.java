/*
 * A task that can be flagged cancelled; runners skip or stop a cancelled task.
 */
package io.github.garmerio.rtp.common.tasks;

/** Cancellable task. */
public interface RTPCancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
