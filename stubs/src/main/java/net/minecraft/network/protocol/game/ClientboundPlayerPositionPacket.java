// Stand-in for Minecraft's ClientboundPlayerPositionPacket: moves the player (teleport).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(String level, double x, double y, double z, float yRot, float xRot) implements Packet {
}
