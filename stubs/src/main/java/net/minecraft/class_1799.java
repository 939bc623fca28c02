// Stand-in for Minecraft's ItemStack under its intermediary name (constructed by the Fabric line, so
// it extends the Mojang-named ItemStack).
package net.minecraft;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class class_1799 extends ItemStack {
    public class_1799(ItemLike item) { super(item); }

    private class_1799(ItemStack from) { super(from); }

    /** copy */
    public class_1799 method_7972() { return new class_1799(this); }
}
