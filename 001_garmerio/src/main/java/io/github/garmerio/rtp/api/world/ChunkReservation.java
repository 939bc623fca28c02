/*
 * The chunks held for a pending teleport; closing it gives them back. Close must be safe to call
 * more than once, since every failure path of a teleport closes it.
 */
package io.github.garmerio.rtp.api.world;

/** Chunk tickets held for one location until it is used or dropped. */
public interface ChunkReservation extends AutoCloseable {
    /** The reserved chunks, or null when none were loaded. */
    ChunkSet getChunkSet();

    @Override
    void close();
}
