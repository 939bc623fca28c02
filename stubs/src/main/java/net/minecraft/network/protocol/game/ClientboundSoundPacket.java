// Stand-in for Minecraft's ClientboundSoundPacket: a sound played at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x;
    private final double y;
    private final double z;
    private final float volume;
    private final float pitch;

    /**
     * Drops the seed and keeps exact coordinates, while the game's packet stores the seed and
     * rounds positions to eighths of a block.
     */
    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                  float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "ClientboundSoundPacket[sound=%s, source=%s, pos=(%.2f, %.2f, %.2f), volume=%.2f, pitch=%.3f]",
                sound, source, x, y, z, volume, pitch);
    }
}
