/*
 * Routes region scan resumption and teleport pipeline work onto the runtime scheduler. resumeScan
 * reloads saved scan progress for memory-shaped regions and runs a ScanTask from that iteration
 * once the shape has loaded. dispatchTeleport stores a new pipeline task on the player's
 * TeleportData before scheduling it, and cancelTeleport later reads that same field to flag and
 * rerun the task, then runs or queues the player-level cancel.
 */
package io.github.garmerio.rtp.common.lifecycle;

import io.github.garmerio.rtp.api.selection.GenerationContext;
import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.selection.region.RegionTaskDispatcher;
import io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes.MemoryShape;
import io.github.garmerio.rtp.common.tasks.scan.ScanTask;
import io.github.garmerio.rtp.common.tasks.scan.ScanTasks;
import io.github.garmerio.rtp.common.tasks.teleport.RTPTeleportCancel;
import io.github.garmerio.rtp.common.tasks.teleport.TeleportPipelineTask;

import java.util.UUID;

/**
 * Implementation of {@link RegionTaskDispatcher}: dispatches the pipeline's long-
 * running task objects through the {@link RTPRuntime} scheduler, owns the persisted-
 * progress load in {@link #resumeScan}, and the teleport cancel routing.
 */
public final class RegionTaskCoordinator implements RegionTaskDispatcher {

    @Override
    public void resumeScan(Region region) {
        if (!(region.shape instanceof MemoryShape<?> ms)) return;
        // The first element of the saved progress is the iteration the scan had reached.
        long[] progress = ScanTask.loadProgress(region.name, region.cacheKey());
        if (progress == null) return;
        long iter = progress[0];
        // only a partially scanned region resumes its scan
        if (iter <= 0 || iter >= ms.getRange()) return;
        ScanTask task = new ScanTask(region, iter);
        // Registered under the region name before it is scheduled, so lookups by name find it
        // while it waits for loading.
        ScanTasks.current().put(region.name, task);
        // whenComplete fires whether loading succeeded or failed, so the scan starts in both
        // cases.
        ms.getLoadFuture().whenComplete((v, t) -> RTPRuntime.scheduler().runTaskAsynchronously(task));
    }

    @Override
    public void dispatchTeleport(TeleportData data, GenerationContext context, Region region,
                                 RTPCoords coords, ChunkReservation reservation) {
        TeleportPipelineTask pipelineTask = new TeleportPipelineTask(context, region, coords, reservation);
        // Stored before scheduling so that a cancel arriving at any later point finds this task.
        data.nextTask = pipelineTask;
        pipelineTask.setPhase(TeleportPipelineTask.Phase.LOAD);
        RTPRuntime.scheduler().runTaskAsynchronously(pipelineTask);
    }

    @Override
    public void cancelTeleport(UUID playerId, TeleportData data, boolean cancelNow) {
        if (data != null && !data.completed && data.nextTask instanceof TeleportPipelineTask task) {
            task.setCancelled(true);
            // run the cancelled task again, on its target chunk's region when coordinates are known
            if (task.coords() != null) {
                // Shifting by 4 turns block coordinates into chunk coordinates, flooring
                // negatives, so x = 100 gives chunk 6 and x = -1 gives chunk -1.
                RTPRuntime.scheduler().runTask(task.region().getWorld(),
                        task.coords().x() >> 4, task.coords().z() >> 4, task);
            } else {
                RTPRuntime.scheduler().runTask(task);
            }
        }
        // With cancelNow the cancel runs on the calling thread; otherwise it is queued on the
        // scheduler.
        if (cancelNow) {
            new RTPTeleportCancel(playerId).run();
        } else {
            RTPRuntime.scheduler().runTask(new RTPTeleportCancel(playerId));
        }
    }

    @Override
    public int teleportViewDistance() {
        // Narrows the cached value to int.
        return (int) TeleportPipelineTask.ConfigCache.viewDistanceTeleport;
    }
}
