/*
 * Unloads, on the main thread, the chunks the teleport pipeline loaded for spots it turned down,
 * at most PER_TICK per run. The platform runs it every tick (not on Folia, where chunks are left
 * to the server); until it has run once nothing is queued.
 */
package io.github.garmerio.rtp.common.tasks;

import io.github.garmerio.rtp.api.world.RTPChunk;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ChunkUnloadProcessor extends RTPRunnable {
    static final int PER_TICK = 4;
    private static final Queue<RTPChunk<?>> QUEUE = new ConcurrentLinkedQueue<>();
    private static volatile boolean active;

    /** Queues a turned-down chunk for unloading (dropped when no processor runs). */
    public static void queue(RTPChunk<?> chunk) {
        if (active && chunk != null) QUEUE.offer(chunk);
    }

    @Override
    public void run() {
        active = true;
        for (int i = 0; i < PER_TICK; i++) {
            RTPChunk<?> chunk = QUEUE.poll();
            if (chunk == null) return;
            if (chunk.isLoaded()) chunk.unload();
        }
    }
}
