// Stand-in for Minecraft's ClientboundSoundPacket under its intermediary name (constructed by the
// Fabric line, so it extends the Mojang-named packet).
package net.minecraft;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class class_2767 extends ClientboundSoundPacket {
    @SuppressWarnings("unchecked")
    public class_2767(class_6880<class_3414> sound, class_3419 source, double x, double y, double z, float volume, float pitch, long seed) {
        super((Holder<SoundEvent>) (Object) sound, (SoundSource) source, x, y, z, volume, pitch, seed);
    }
}
