// Stand-in for Minecraft's ParticleOptions under its intermediary name; the Mojang-named
// net.minecraft.core.particles.ParticleOptions extends it.
package net.minecraft;

public interface class_2394 {
}
