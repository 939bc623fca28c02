// Stand-in for Minecraft's ChunkPos under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.ChunkPos, which extends this class.
package net.minecraft;

public abstract class class_1923 {
    /** x */
    public final int field_9181;
    /** z */
    public final int field_9180;

    protected class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }
}
