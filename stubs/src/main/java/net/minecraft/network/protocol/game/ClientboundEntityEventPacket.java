// Stand-in for Minecraft's ClientboundEntityEventPacket: an entity event (for example a firework exploding).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundEntityEventPacket(int entityId, String entity, byte eventId) implements Packet {
}
