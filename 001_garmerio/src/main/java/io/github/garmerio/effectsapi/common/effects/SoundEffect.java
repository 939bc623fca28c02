/*
 * Plays a sound to the target player, or at the target location when there is no player. Config
 * tokens in order: sound, volume, pitch, then the dx, dy, dz offset from the player. The sound
 * token goes through the bound ValueCoercer.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.EnumMap;

public class SoundEffect extends Effect<SoundEffect.SoundKeys> {

    public enum SoundKeys {
        TYPE, VOLUME, PITCH, DX, DY, DZ
    }

    public SoundEffect() {
        this("minecraft:entity.player.levelup");
    }

    /** @param sound the default sound, a platform object or an id */
    public SoundEffect(Object sound) {
        super(new EnumMap<>(SoundKeys.class));
        data.put(SoundKeys.TYPE, sound);
        data.put(SoundKeys.VOLUME, 1.0f);
        data.put(SoundKeys.PITCH, 1.0f);
        data.put(SoundKeys.DX, 0.0);
        data.put(SoundKeys.DY, 0.0);
        data.put(SoundKeys.DZ, 0.0);
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        float volume = (float) num(SoundKeys.VOLUME);
        float pitch = (float) num(SoundKeys.PITCH);
        if (ph != null) {
            ph.playSound(data.get(SoundKeys.TYPE), volume, pitch, num(SoundKeys.DX), num(SoundKeys.DY), num(SoundKeys.DZ));
            return;
        }
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (lh != null) lh.playSound(data.get(SoundKeys.TYPE), volume, pitch);
    }

    @Override
    public void setData(EnumMap<SoundKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        setTokens(SoundKeys.values(), tokens, (key, token) -> switch (key) {
            case TYPE -> coerce(TypeKey.SOUND, token);
            case VOLUME, PITCH -> Float.parseFloat(token);
            default -> Double.parseDouble(token);
        });
    }

    @Override
    public String toPermission() {
        return permission("sound");
    }
}
