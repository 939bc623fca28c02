// Stand-in for Minecraft's ParticleType under its intermediary name; every instance is a Mojang-named
// net.minecraft.core.particles.ParticleType, which extends this class.
package net.minecraft;

public abstract class class_2396<T> {
}
