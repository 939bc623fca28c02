// Stand-in for Minecraft's MobEffect under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.effect.MobEffect, which extends this class.
package net.minecraft;

public abstract class class_1291 {
}
