// Stand-in for Minecraft's Packet: something the server sends to a client (the stand-in prints it).
package net.minecraft.network.protocol;

import net.minecraft.class_2596;

public interface Packet extends class_2596 {
}
