// Stand-in for Minecraft's ChunkAccess under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.chunk.ChunkAccess, which extends this class.
package net.minecraft;

import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class class_2791 {
    /** getPos */
    public class_1923 method_12004() { return ((ChunkAccess) this).getPos(); }

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) { return ((ChunkAccess) this).getBlockState(pos); }
}
