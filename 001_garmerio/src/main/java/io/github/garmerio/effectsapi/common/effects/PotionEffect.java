/*
 * Applies a potion effect to the target player (or the player at the target location). Config
 * tokens in order: potion, duration in ticks, amplifier, ambient, particles, icon.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.EnumMap;

public class PotionEffect extends Effect<PotionEffect.PotionKeys> {

    public enum PotionKeys {
        TYPE, DURATION, AMPLIFIER, AMBIENT, PARTICLES, ICON
    }

    public PotionEffect() {
        // The default potion stays a plain id string until setData(String...) coerces a TYPE
        // token; a platform object can be passed to the other constructor instead.
        this("minecraft:blindness");
    }

    /** @param potion the default potion effect, a platform object or an id */
    public PotionEffect(Object potion) {
        super(new EnumMap<>(PotionKeys.class));
        data.put(PotionKeys.TYPE, potion);
        data.put(PotionKeys.DURATION, 100);
        data.put(PotionKeys.AMPLIFIER, 0);
        data.put(PotionKeys.AMBIENT, false);
        data.put(PotionKeys.PARTICLES, true);
        data.put(PotionKeys.ICON, true);
        // This snapshot is taken after every put, so setTokens and mergeData start each new data
        // map from exactly these values.
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        // With no player on the target, it falls back to whoever stands at the location; a bare
        // location with nobody there does nothing.
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        if (ph == null) return;
        // num needs Number values, and the int casts truncate, so a merged duration of 100.7
        // becomes 100.
        ph.applyPotionEffect(data.get(PotionKeys.TYPE), (int) num(PotionKeys.DURATION), (int) num(PotionKeys.AMPLIFIER),
                flag(PotionKeys.AMBIENT), flag(PotionKeys.PARTICLES), flag(PotionKeys.ICON));
    }

    @Override
    public void setData(EnumMap<PotionKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        // Tokens map by position: ["minecraft:speed", "200", "1"] sets TYPE, DURATION 200 and
        // AMPLIFIER 1, while AMBIENT, PARTICLES and ICON keep false, true and true.
        setTokens(PotionKeys.values(), tokens, (key, token) -> switch (key) {
            case TYPE -> coerce(TypeKey.POTION_EFFECT, token);
            case DURATION, AMPLIFIER -> Integer.parseInt(token);
            // Here, "yes" fails parseFlag, logs a warning and keeps the default.
            default -> parseFlag(token);
        });
    }

    @Override
    public String toPermission() {
        // With untouched defaults this gives "potion.minecraft:blindness.100.0.false.true.true".
        return permission("potion");
    }
}
