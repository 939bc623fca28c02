// Stand-in for Minecraft's ServerGamePacketListenerImpl under its intermediary name; every instance
// is a Mojang-named net.minecraft.server.network.ServerGamePacketListenerImpl, which extends this class.
package net.minecraft;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public abstract class class_3244 {
    /** send */
    public void method_14364(class_2596 packet) { ((ServerGamePacketListenerImpl) this).send((Packet) packet); }

    /** teleport */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        ((ServerGamePacketListenerImpl) this).teleport(x, y, z, yaw, pitch);
    }
}
