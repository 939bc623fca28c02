// Stand-in for Minecraft's ClientboundAddEntityPacket: an entity added to the level.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundAddEntityPacket(int entityId, String entity, double x, double y, double z) implements Packet {
}
