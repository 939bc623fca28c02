// Stand-in for Minecraft's ParticleOptions: a particle to send, with its type.
package net.minecraft.core.particles;

import net.minecraft.class_2394;

public interface ParticleOptions extends class_2394 {
    ParticleType<?> getType();
}
