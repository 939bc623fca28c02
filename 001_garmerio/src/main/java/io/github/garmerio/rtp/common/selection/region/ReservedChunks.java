/*
 * The chunk reservation of one landing: force-load tickets on the square of chunks within
 * `radius` of the landing's chunk, taken when it is made and given back once on close. load asks
 * the world for those chunks and keeps the resulting ChunkSet.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.ChunkSet;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReservedChunks implements ChunkReservation {
    private final RTPWorld<?> world;
    private final int cx;
    private final int cz;
    private final int radius;
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile ChunkSet chunkSet;

    public ReservedChunks(RTPWorld<?> world, int cx, int cz, int radius) {
        this.world = world;
        this.cx = cx;
        this.cz = cz;
        this.radius = Math.max(0, radius);
        for (int dx = -this.radius; dx <= this.radius; dx++) {
            for (int dz = -this.radius; dz <= this.radius; dz++) world.keepChunkAt(cx + dx, cz + dz);
        }
    }

    /** Loads the reserved chunks (once); the set's future completes true when all of them loaded. */
    public synchronized ChunkSet load() {
        if (chunkSet != null) return chunkSet;
        List<CompletableFuture<Long>> chunks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) chunks.add(world.getChunkAt(cx + dx, cz + dz));
        }
        CompletableFuture<Boolean> complete = CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new))
                .handle((v, err) -> err == null && chunks.stream().allMatch(f -> f.join() != null));
        chunkSet = new ChunkSet(world, cx, cz, chunks, complete);
        return chunkSet;
    }

    @Override
    public ChunkSet getChunkSet() {
        return chunkSet;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) world.forgetChunkAt(cx + dx, cz + dz);
        }
    }
}
