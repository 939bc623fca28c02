// Stand-in for Minecraft's SoundSource under its intermediary name; the Mojang-named
// net.minecraft.sounds.SoundSource implements it (an interface, so its constant can name a
// SoundSource without a class-initialisation cycle).
package net.minecraft;

import net.minecraft.sounds.SoundSource;

public interface class_3419 {
    /** PLAYERS */
    class_3419 field_15248 = SoundSource.PLAYERS;
}
