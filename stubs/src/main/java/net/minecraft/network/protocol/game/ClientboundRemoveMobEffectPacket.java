// Stand-in for Minecraft's ClientboundRemoveMobEffectPacket: an effect ended on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRemoveMobEffectPacket(int entityId, net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) implements Packet {
}
