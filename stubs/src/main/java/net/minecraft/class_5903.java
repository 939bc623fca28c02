// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket under its intermediary name (constructed by the Fabric line, so it
// extends the Mojang-named packet).
package net.minecraft;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;

public class class_5903 extends ClientboundSetSubtitleTextPacket {
    public class_5903(class_2561 text) { super((Component) text); }
}
