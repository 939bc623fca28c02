// Stand-in for Minecraft's Heightmap (only the kinds the code asks for).
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() { }

    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
}
