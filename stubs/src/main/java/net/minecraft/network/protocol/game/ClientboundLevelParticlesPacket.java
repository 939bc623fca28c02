// Stand-in for Minecraft's ClientboundLevelParticlesPacket: particles shown at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(net.minecraft.core.particles.ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, double xDist, double yDist, double zDist, double maxSpeed, int count) implements Packet {
}
