/*
 * A chunk loaded in a world; newChunk is true when it was just generated. Informational: not cancellable.
 */
package io.github.garmerio.server.api;

public final class ChunkLoadContext {
    private final String worldName;
    private final int chunkX;
    private final int chunkZ;
    private final boolean newChunk;
    private final long seed;

    public ChunkLoadContext(String worldName, int chunkX, int chunkZ, boolean newChunk, long seed) {
        this.worldName = worldName;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.newChunk = newChunk;
        this.seed = seed;
    }

    public String worldName() { return worldName; }
    public int chunkX() { return chunkX; }
    public int chunkZ() { return chunkZ; }
    public boolean newChunk() { return newChunk; }
    public long seed() { return seed; }
}
