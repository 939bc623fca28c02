// Stand-in for Minecraft's Packet: something the server sends to a client (the stand-in prints it).
package net.minecraft.network.protocol;


public interface Packet {
}
