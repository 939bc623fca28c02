/*
 * A chunk loaded in a world. Informational: not cancellable.
 */
package io.github.garmerio.server.api;

/**
 * Context for a chunk-load hook. No handler reads the chunk's details, so
 * it keeps none; the constructor takes what the adapters pass.
 */
public final class ChunkLoadContext {

    public ChunkLoadContext(String worldName, int chunkX, int chunkZ, boolean newChunk, long seed) {
    }
}
