// Stand-in for Minecraft's ClientboundSetHealthPacket: the player's health.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetHealthPacket(float health) implements Packet {
}
