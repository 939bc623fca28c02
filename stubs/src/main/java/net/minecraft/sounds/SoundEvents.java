// Stand-in for Minecraft's SoundEvents: the sound constants the code names.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent PLAYER_LEVELUP =
            BuiltInRegistries.SOUND_EVENT.getValue(Identifier.withDefaultNamespace("entity.player.levelup"));

    private SoundEvents() { }
}
