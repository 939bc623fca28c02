// Stand-in for Minecraft's BlockState: a block with property values, and how it behaves (air, fluid,
// replaceable, motion-blocking, suffocating).
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.class_2680;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import stubs.mc.Vanilla;

public final class BlockState extends class_2680 {
    private final Block block;
    private final Map<String, String> properties;
    private final String path;
    private final Vanilla.Kind kind;

    public BlockState(Block block, Map<String, String> properties) {
        this.block = block;
        this.properties = Map.copyOf(properties);
        this.path = BuiltInRegistries.BLOCK.getKey(block) == null ? "" : BuiltInRegistries.BLOCK.getKey(block).getPath();
        this.kind = Vanilla.kind(path);
    }

    public Block getBlock() { return block; }
    public boolean isAir() { return kind == Vanilla.Kind.AIR; }
    public boolean canBeReplaced() { return Vanilla.replaceable(path); }
    /**
     * Ignores the level and position, judging by block id alone.
     */
    public boolean isSuffocating(Level level, BlockPos pos) { return Vanilla.fullCube(path); }
    public boolean blocksMotion() { return kind == Vanilla.Kind.SOLID || kind == Vanilla.Kind.LEAVES; }

    public FluidState getFluidState() {
        // Only the water and lava blocks have a fluid here, so a state with waterlogged=true still
        // gives EMPTY, unlike the game.
        return path.equals("water") ? FluidState.WATER : path.equals("lava") ? FluidState.LAVA : FluidState.EMPTY;
    }

    @Override
    public String toString() {
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(block));
        if (properties.isEmpty()) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        new java.util.TreeMap<>(properties).forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
        return sb.append(']').toString();
    }
}
