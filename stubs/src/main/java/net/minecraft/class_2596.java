// Stand-in for Minecraft's Packet under its intermediary name; the Mojang-named
// net.minecraft.network.protocol.Packet extends it.
package net.minecraft;

public interface class_2596 {
}
