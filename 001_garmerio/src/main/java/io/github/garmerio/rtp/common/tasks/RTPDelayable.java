/*
 * A task that waits a number of runner passes (ticks) before it may run; a runner lowers the delay
 * by one on each pass it holds the task back.
 */
package io.github.garmerio.rtp.common.tasks;

/** Task with a remaining delay. */
public interface RTPDelayable {
    long getDelay();

    void setDelay(long delay);
}
