// Stand-in for Minecraft's ChunkAccess: a 16x16 column of blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess extends net.minecraft.class_2791 {
    private final ChunkPos pos;

    protected ChunkAccess(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    public abstract BlockState getBlockState(BlockPos pos);
}
