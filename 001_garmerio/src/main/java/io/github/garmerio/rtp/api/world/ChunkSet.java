/*
 * The chunks a request loaded around one chunk: one future per chunk key, and a future that
 * completes true once they are all loaded (false when a chunk could not be had).
 */
package io.github.garmerio.rtp.api.world;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Chunks loaded around (cx, cz) of a world. */
public record ChunkSet(RTPWorld<?> world, int cx, int cz,
                       List<CompletableFuture<Long>> chunks,
                       CompletableFuture<Boolean> complete) {
    public ChunkSet {
        chunks = List.copyOf(chunks);
    }
}
