// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket: an effect applied to an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundUpdateMobEffectPacket(int entityId, net.minecraft.world.effect.MobEffectInstance effect) implements Packet {
}
