// Stand-in for Minecraft's Level under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.Level, which extends this class.
package net.minecraft;

public abstract class class_1937 {
}
