// Stand-in for Minecraft's SoundSource (the volume category of a sound).
package net.minecraft.sounds;

import net.minecraft.class_3419;

public final class SoundSource implements class_3419 {
    public static final SoundSource MASTER = new SoundSource("master");
    public static final SoundSource BLOCKS = new SoundSource("blocks");
    public static final SoundSource PLAYERS = new SoundSource("players");
    public static final SoundSource AMBIENT = new SoundSource("ambient");
    private final String name;

    private SoundSource(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
