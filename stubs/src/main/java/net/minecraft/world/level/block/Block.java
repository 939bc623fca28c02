// Stand-in for Minecraft's Block: a registered block type with interned states.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2248;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends class_2248 implements ItemLike {
    private final Identifier id;
    private final Map<Map<String, String>, BlockState> states = new ConcurrentHashMap<>();

    public Block(Identifier id) { this.id = id; }

    public BlockState defaultBlockState() { return withProperties(Map.of()); }

    /** The state of this block with the given property values (interned). */
    public BlockState withProperties(Map<String, String> properties) {
        return states.computeIfAbsent(new TreeMap<>(properties), p -> new BlockState(this, p));
    }

    @Override public Item asItem() { return BuiltInRegistries.ITEM.getValue(id); }

    /** Drops the stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override public String toString() { return "Block{" + id + "}"; }
}
