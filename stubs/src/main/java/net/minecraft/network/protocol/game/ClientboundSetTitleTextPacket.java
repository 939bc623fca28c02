// Stand-in for Minecraft's ClientboundSetTitleTextPacket: the title text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/**
 * Equality here is by identity, unlike the game's record packet, which compares the text.
 */
public class ClientboundSetTitleTextPacket implements Packet {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) { this.text = text; }

    public Component text() { return text; }

    @Override public String toString() { return "ClientboundSetTitleTextPacket[text=" + text + "]"; }
}
