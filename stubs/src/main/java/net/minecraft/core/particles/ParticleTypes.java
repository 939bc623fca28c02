// Stand-in for Minecraft's ParticleTypes: the particle constants the code names.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType EXPLOSION =
            (SimpleParticleType) BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.withDefaultNamespace("explosion"));

    private ParticleTypes() { }
}
