/*
 * Gives access to chunk probes around an anchor; radius 2 spans a 5×5 square of 25 chunks.
 */
package io.github.garmerio.anvil;

/**
 * Fixed-radius chunk lookup: callers may only access chunks within {@link #MAX_RADIUS} of the
 * anchor chunk.
 */
public interface ChunkSquare {
    int MAX_RADIUS = 2;

    ChunkColumnProbe chunk(int cx, int cz);
}
