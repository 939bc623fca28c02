/* Stand-in for Bukkit's org.bukkit.event.world.ChunkLoadEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkLoadEvent extends ChunkEvent {
    private final boolean newChunk;

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
        this.newChunk = newChunk;
    }

    /** True the first time the chunk is generated. */
    public boolean isNewChunk() { return newChunk; }
}
