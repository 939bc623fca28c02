// Stand-in for Minecraft's ClientboundBossEventPacket: a boss bar added, changed or removed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundBossEventPacket(java.util.UUID id, String operation, net.minecraft.network.chat.Component name, float progress, String color) implements Packet {
}
