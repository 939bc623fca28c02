/*
 * A selected block column (x, z). getChunkKey packs its chunk coordinates the way the worlds key
 * their chunks: chunk x in the low 32 bits, chunk z in the high 32 bits.
 */
package io.github.garmerio.rtp.api.world;

/** Block column picked by a selection. */
public record RTPCoords(int x, int z) {
    public long getChunkKey() {
        return ((x >> 4) & 0xFFFFFFFFL) | ((long) (z >> 4) << 32);
    }
}
