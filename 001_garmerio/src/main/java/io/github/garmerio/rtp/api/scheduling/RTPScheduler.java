/*
 * Adapts a scheduler that exposes separate immediate, delayed, timed, player and region calls to
 * the generic TaskScheduler interface. Each run method in TaskScheduler wraps one of the abstract
 * calls and returns a TaskHandle whose cancel action undoes what that call allows. Async tasks are
 * cancelled by flagging the tracked task. Timers are cancelled by passing the handle back to
 * cancelTask.
 */
package io.github.garmerio.rtp.api.scheduling;

import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.server.api.TaskHandle;
import io.github.garmerio.server.api.TaskScheduler;

@PublicApi
public interface RTPScheduler extends TaskScheduler {
    /**
     * Cancelling the returned handle marks the tracked task cancelled. If the implementation
     * returned null, cancelling does nothing.
     */
    @Override
    default TaskHandle runAsync(Runnable task) {
        TrackedRTPTask tracked = runTaskAsynchronously(task);
        return TaskHandle.of(() -> {
            if (tracked != null) {
                tracked.setCancelled(true);
            }
        });
    }

    /**
     * runTask returns nothing that can be cancelled, so this handle's cancel action is empty.
     * runSyncDelayed below follows the same pattern.
     */
    @Override
    default TaskHandle runSync(Runnable task) {
        runTask(task);
        return TaskHandle.of(() -> {
        });
    }

    @Override
    default TaskHandle runSyncDelayed(Runnable task, long delayTicks) {
        runTaskLater(task, delayTicks);
        return TaskHandle.of(() -> {
        });
    }

    /**
     * The timer handle is opaque here and only goes back to cancelTask on this same scheduler. A
     * null handle makes cancel do nothing; runAsyncTimer follows the same pattern.
     */
    @Override
    default TaskHandle runSyncTimer(Runnable task, long delayTicks, long periodTicks) {
        Object handle = runTaskTimer(task, delayTicks, periodTicks);
        return TaskHandle.of(() -> {
            if (handle != null) {
                cancelTask(handle);
            }
        });
    }

    @Override
    default TaskHandle runAsyncTimer(Runnable task, long delayTicks, long periodTicks) {
        Object handle = runTaskTimerAsynchronously(task, delayTicks, periodTicks);
        return TaskHandle.of(() -> {
            if (handle != null) {
                cancelTask(handle);
            }
        });
    }

    /**
     * A null return is tolerated by runAsync, which then hands back a handle that cannot cancel
     * anything.
     */
    TrackedRTPTask runTaskAsynchronously(Runnable runnable);

    void runTask(Runnable runnable);

    void runTaskLater(Runnable runnable, long delayTicks);

    Object runTaskTimer(Runnable runnable, long delayTicks, long periodTicks);

    Object runTaskTimerAsynchronously(Runnable runnable, long delayTicks, long periodTicks);

    void cancelTask(Object taskHandle);

    void runTaskForPlayer(RTPPlayer player, RTPRunnable runnable, long delayTicks);

    void runTask(RTPLocation location, Runnable runnable);

    void runTask(RTPWorld<?> world, int cx, int cz, Runnable runnable);

    Object runTaskTimer(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks, long periodTicks);

    void runTaskLater(RTPWorld<?> world, int cx, int cz, Runnable runnable, long delayTicks);

    /**
     * By default the coordinates are ignored and the world-level check decides. Overriding only
     * isGenerationSaturated therefore changes both methods.
     */
    default boolean isRegionSaturated(RTPWorld<?> world, int cx, int cz) {
        return isGenerationSaturated(world);
    }

    /**
     * This returns false unless an implementation overrides it, so by default no world or region
     * ever reports saturation.
     */
    default boolean isGenerationSaturated(RTPWorld<?> world) {
        return false;
    }
}
