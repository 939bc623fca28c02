/*
 * Abstracts running work on the server main thread or off it, and returns a TaskHandle for each
 * submission. Only runAsync and runSync must be implemented. The delayed, repeating and
 * location-bound variants default to a single immediate runSync or runAsync and ignore delay,
 * period and chunk, so an implementation that needs real timing must override them.
 */
package io.github.garmerio.server.api;

import java.util.Objects;

public interface TaskScheduler {
    TaskHandle runAsync(Runnable task);
    TaskHandle runSync(Runnable task);

    /**
     * Runs the provided task after the given delay in ticks on the
     * server main thread. Implementations that do not have a native delayed
     * scheduler may fall back to {@link #runSync(Runnable)} and ignore the
     * delay; callers should tolerate immediate execution in that case.
     *
     * @param task       runnable to execute later
     * @param delayTicks delay in ticks
     * @return cancellable task handle
     */
    default TaskHandle runSyncDelayed(Runnable task, long delayTicks) {
        // A null task is rejected before delegating; the delay is discarded, so the task may run
        // right away.
        java.util.Objects.requireNonNull(task, "task");
        return runSync(task);
    }

    /**
     * Runs the provided task repeatedly, starting after {@code delayTicks} and
     * re-running every {@code periodTicks}, on the server main thread.
     * Implementations that do not have a native repeating scheduler may fall
     * back to {@link #runSync(Runnable)}.
     *
     * @param task       runnable to execute repeatedly
     * @param delayTicks initial delay in ticks
     * @param periodTicks period in ticks between executions
     * @return cancellable task handle
     */
    default TaskHandle runSyncTimer(Runnable task, long delayTicks, long periodTicks) {
        java.util.Objects.requireNonNull(task, "task");
        // Falls back to a single runSync call, so the task runs once instead of every periodTicks.
        return runSync(task);
    }

    /**
     * Runs the provided task repeatedly off the server main thread, starting
     * after {@code delayTicks} and re-running every {@code periodTicks}.
     * Implementations that do not have a native repeating scheduler may fall
     * back to {@link #runAsync(Runnable)}.
     */
    default TaskHandle runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        java.util.Objects.requireNonNull(task, "task");
        // Likewise runs the task only once, through runAsync, with no delay.
        return runAsync(task);
    }

    /**
     * Runs a task at the owning region/chunk of a location where supported.
     */
    default TaskHandle runAtLocation(String worldName, int chunkX, int chunkZ, Runnable task) {
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(task, "task");
        // Chunk coordinates are ignored, but the world name must still be non-null.
        return runSync(task);
    }
    
    /**
     * Optional ownership assertion for region-aware schedulers.
     */
    default boolean isOwnedByCurrentRegion(String worldName, int chunkX, int chunkZ) {
        Objects.requireNonNull(worldName, "worldName");
        // By default the answer depends only on isPrimaryThread, which returns true, so every
        // region is reported as owned.
        return isPrimaryThread();
    }
    
    /**
     * Optional primary-thread assertion for region-aware schedulers.
     */
    default boolean isPrimaryThread() {
        return true;
    }
}
