/*
 * A chunk column read from disk as a world hands it out (RTPWorld.probeChunkColumn): the region
 * reader's column probe under the world API's name. of takes a reader probe as it is.
 */
package io.github.garmerio.rtp.api.world;

/** Disk column of one chunk, for the terrain checks. */
public interface ChunkColumnProbe extends io.github.garmerio.anvil.ChunkColumnProbe {
    static ChunkColumnProbe of(io.github.garmerio.anvil.ChunkColumnProbe probe) {
        if (probe == null || probe instanceof ChunkColumnProbe) return (ChunkColumnProbe) probe;
        return new ChunkColumnProbe() {
            @Override public int chunkX() { return probe.chunkX(); }
            @Override public int chunkZ() { return probe.chunkZ(); }
            @Override public boolean isAirAt(int x, int z, int y) { return probe.isAirAt(x, z, y); }
        };
    }
}
