// Stand-in for Minecraft's Block under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.block.Block, which extends this class.
package net.minecraft;

public abstract class class_2248 {
}
