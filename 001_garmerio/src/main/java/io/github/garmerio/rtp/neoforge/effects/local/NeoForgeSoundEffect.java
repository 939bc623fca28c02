/*
 * Plays sounds for the NeoForge effect handles. The sound is a SoundEvent, a holder of one, or a
 * token resolved through the sound registry. For a player it is sent to that player only, at the
 * player's position moved by the offset; at a location it is played in the level for everyone
 * near. False when the sound cannot be found or there is no level.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

final class NeoForgeSoundEffect {

    private NeoForgeSoundEffect() {
    }

    static boolean playForPlayer(ServerPlayer player, Object type, float volume, float pitch,
                                 double dx, double dy, double dz) {
        SoundEvent sound = sound(type);
        if (sound == null || player.connection == null) return false;
        player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.MASTER,
                player.getX() + dx, player.getY() + dy, player.getZ() + dz, volume, pitch, player.getRandom().nextLong()));
        return true;
    }

    static boolean playAtLevel(@Nullable ServerLevel level, double x, double y, double z, Object type,
                               float volume, float pitch) {
        SoundEvent sound = sound(type);
        if (level == null || sound == null) return false;
        level.playSound(null, x, y, z, sound, SoundSource.MASTER, volume, pitch);
        return true;
    }

    private static @Nullable SoundEvent sound(Object type) {
        if (type instanceof SoundEvent sound) return sound;
        if (type instanceof Holder<?> holder && holder.value() instanceof SoundEvent sound) return sound;
        return type == null ? null : NeoForgeRegistryResolver.resolve(BuiltInRegistries.SOUND_EVENT, type.toString());
    }
}
