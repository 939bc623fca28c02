// Stand-in for Minecraft's ClientboundGameEventPacket: a game state change (respawn, game mode).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(String event) implements Packet {
}
