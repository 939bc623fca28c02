// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection. What the server
// sends is printed (chat as "[name] text", anything else as "  name <- packet").
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerPlayer;
import stubs.mc.Chat;
import stubs.mc.Hooks;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(Packet packet) {
        String name = player.getGameProfile().name();
        if (packet instanceof ClientboundSystemChatPacket chat) {
            Hooks.print("[" + name + "]" + (chat.overlay() ? " (action bar) " : " ") + Chat.render(chat.content()));
        } else {
            Hooks.print("  " + name + " <- " + packet);
        }
    }

    /** Moves the player within its level (the client confirms at once). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(player.level(), x, y, z, yRot, xRot);
    }
}
