/*
 * Common read interface of the region-file formats (.mca, .linear, .lca): each reader answers
 * whether a chunk slot of a whole region image is generated and decodes one slot into a chunk
 * entry. The length variants read only the first regionLength bytes of the array.
 */
package io.github.garmerio.anvil;

import java.io.IOException;

/**
 * Reads single chunks out of an in-memory region image; rx and rz are region-local (0..31).
 */
public interface RegionFileReader {

    boolean isChunkGenerated(byte[] regionBytes, int rx, int rz);

    boolean isChunkGenerated(byte[] regionBytes, int regionLength, int rx, int rz);

    /** Returns null for an absent chunk. */
    AnvilReader.ChunkEntry readChunk(byte[] regionBytes, int rx, int rz) throws IOException;

    AnvilReader.ChunkEntry readChunk(byte[] regionBytes, int regionLength, int rx, int rz) throws IOException;
}
