// Stand-in for Minecraft's SoundSource (the volume category of a sound).
package net.minecraft.sounds;

public final class SoundSource {
    public static final SoundSource MASTER = new SoundSource("master");
    public static final SoundSource PLAYERS = new SoundSource("players");
    public static final SoundSource AMBIENT = new SoundSource("ambient");
    private final String name;

    private SoundSource(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
