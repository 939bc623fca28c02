// Stand-in for Minecraft's LevelChunk under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.chunk.LevelChunk, which extends this class.
package net.minecraft;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class class_2818 extends ChunkAccess {
    protected class_2818(ChunkPos pos) { super(pos); }
}
