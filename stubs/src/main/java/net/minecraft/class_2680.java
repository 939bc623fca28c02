// Stand-in for Minecraft's BlockState under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.block.state.BlockState, which extends this class.
package net.minecraft;

import net.minecraft.world.level.block.state.BlockState;

public abstract class class_2680 {
    /** getBlock */
    public class_2248 method_26204() { return ((BlockState) this).getBlock(); }
}
