// Stand-in for Minecraft's Biome under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.level.biome.Biome, which extends this class.
package net.minecraft;

public abstract class class_1959 {
}
