/*
 * Block access to one chunk column read from disk, used by the terrain checks to test floors
 * without loading the chunk. Coordinates are chunk-local x and z with world y, in (x, z, y) order.
 */
package io.github.garmerio.anvil;

/**
 * A chunk column that can answer air tests.
 */
public interface ChunkColumnProbe {
    int chunkX();

    int chunkZ();

    boolean isAirAt(int x, int z, int y);
}
