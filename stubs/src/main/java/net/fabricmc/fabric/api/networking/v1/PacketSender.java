// Stand-in for Fabric API's PacketSender: sends packets to the other side of a connection.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.Packet;

@FunctionalInterface
public interface PacketSender {
    void sendPacket(Packet packet);
}
