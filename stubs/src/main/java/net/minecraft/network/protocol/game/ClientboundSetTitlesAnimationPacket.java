// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: title fade-in, stay and fade-out ticks.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * Has no fade-in, stay or fade-out getters, which the game's packet provides.
 */
public class ClientboundSetTitlesAnimationPacket implements Packet {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    @Override
    public String toString() { return "ClientboundSetTitlesAnimationPacket[fadeIn=" + fadeIn + ", stay=" + stay + ", fadeOut=" + fadeOut + "]"; }
}
