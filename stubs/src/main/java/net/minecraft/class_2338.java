// Stand-in for Minecraft's BlockPos under its intermediary name: the Fabric line constructs it, so it
// extends the Mojang-named BlockPos.
package net.minecraft;

import net.minecraft.core.BlockPos;

public class class_2338 extends BlockPos {
    public class_2338(int x, int y, int z) { super(x, y, z); }
}
