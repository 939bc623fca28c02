// Stand-in for Minecraft's ParticleTypes under its intermediary name.
package net.minecraft;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;

public final class class_2398 {
    /** EXPLOSION */
    public static final SimpleParticleType field_11236 = ParticleTypes.EXPLOSION;

    private class_2398() { }
}
