// Stand-in for Minecraft's SoundEvent under its intermediary name; every instance is a Mojang-named
// net.minecraft.sounds.SoundEvent, which extends this class.
package net.minecraft;

public abstract class class_3414 {
}
