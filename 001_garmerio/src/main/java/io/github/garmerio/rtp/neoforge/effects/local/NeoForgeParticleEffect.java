/*
 * Spawns particles for the NeoForge effect handles. The particle is a ParticleOptions or a token
 * naming a particle type that needs no extra options (a simple particle). For a player they are
 * sent to that player only, around the player; at a location to everyone near it. False when the
 * particle cannot be had or there is no level.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

final class NeoForgeParticleEffect {

    private NeoForgeParticleEffect() {
    }

    static boolean spawnForPlayer(ServerPlayer player, Object type, int count, double dx, double dy, double dz, double speed) {
        ParticleOptions particle = particle(type);
        if (particle == null || !(player.level() instanceof ServerLevel level)) return false;
        return level.sendParticles(player, particle, false, false, player.getX(), player.getY(), player.getZ(),
                count, dx, dy, dz, speed);
    }

    static boolean spawnAtLevel(@Nullable ServerLevel level, double x, double y, double z, Object type, int count,
                                double dx, double dy, double dz, double speed) {
        ParticleOptions particle = particle(type);
        if (level == null || particle == null) return false;
        level.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
        return true;
    }

    private static @Nullable ParticleOptions particle(Object type) {
        if (type instanceof ParticleOptions options) return options;
        if (type == null) return null;
        return NeoForgeRegistryResolver.resolve(BuiltInRegistries.PARTICLE_TYPE, type.toString()) instanceof ParticleOptions options
                ? options : null;
    }
}
