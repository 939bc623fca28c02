// Stand-in for Minecraft's ServerChunkCache under its intermediary name; every instance is a
// Mojang-named net.minecraft.server.level.ServerChunkCache, which extends this class.
package net.minecraft;

import net.minecraft.server.level.ServerChunkCache;

public abstract class class_3215 {
    /** hasChunk (loaded now) */
    public boolean method_12123(int chunkX, int chunkZ) { return ((ServerChunkCache) this).hasChunk(chunkX, chunkZ); }
}
