// Stand-in for Minecraft's Item: a registered item type with its stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }

    @Override public Item asItem() { return this; }
    public int getDefaultMaxStackSize() { return maxStackSize; }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
