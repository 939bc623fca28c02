// Stand-in for Minecraft's ClientboundSetTitleTextPacket under its intermediary name (constructed by the Fabric line, so it
// extends the Mojang-named packet).
package net.minecraft;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;

public class class_5904 extends ClientboundSetTitleTextPacket {
    public class_5904(class_2561 text) { super((Component) text); }
}
