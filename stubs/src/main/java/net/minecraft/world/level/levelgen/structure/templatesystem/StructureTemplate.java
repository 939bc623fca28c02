// Stand-in for Minecraft's StructureTemplate: a box of block states placed relative to an origin.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final Vec3i size;
    private final Map<BlockPos, BlockState> blocks;

    public StructureTemplate(Vec3i size, Map<BlockPos, BlockState> blocks) {
        this.size = size;
        this.blocks = Map.copyOf(blocks);
    }

    public Vec3i getSize() { return size; }

    public boolean placeInWorld(ServerLevel level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        // Ignores pivot, settings and random, unlike Minecraft, which rotates and mirrors each
        // block as settings say.
        blocks.forEach((rel, state) -> level.setBlock(origin.offset(rel.getX(), rel.getY(), rel.getZ()), state, flags));
        return true;
    }
}
