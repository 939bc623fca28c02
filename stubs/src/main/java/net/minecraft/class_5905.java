// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket under its intermediary name
// (constructed by the Fabric line, so it extends the Mojang-named packet).
package net.minecraft;

import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;

public class class_5905 extends ClientboundSetTitlesAnimationPacket {
    public class_5905(int fadeIn, int stay, int fadeOut) { super(fadeIn, stay, fadeOut); }
}
