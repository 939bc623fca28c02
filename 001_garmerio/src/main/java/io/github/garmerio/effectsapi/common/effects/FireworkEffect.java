/*
 * Spawns fireworks at the target player, or at the target location when there is no player. The
 * data goes to the handle as a map keyed by the upper-case key names, which the platforms read
 * (NUMBER 1..8 rockets, POWER 0 bursts at once). Config tokens in order: type, color, fade,
 * flicker, trail, number, power, dx, dy, dz.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class FireworkEffect extends Effect<FireworkEffect.FireworkKeys> {

    public enum FireworkKeys {
        TYPE, COLOR, FADE, FLICKER, TRAIL, NUMBER, POWER, DX, DY, DZ
    }

    public FireworkEffect() {
        this("BALL", "WHITE");
    }

    /** @param type the default shape and @param color the default colour (also the fade) */
    public FireworkEffect(Object type, Object color) {
        super(new EnumMap<>(FireworkKeys.class));
        data.put(FireworkKeys.TYPE, type);
        data.put(FireworkKeys.COLOR, color);
        data.put(FireworkKeys.FADE, color);
        data.put(FireworkKeys.FLICKER, false);
        data.put(FireworkKeys.TRAIL, false);
        data.put(FireworkKeys.NUMBER, 1);
        data.put(FireworkKeys.POWER, 0);
        data.put(FireworkKeys.DX, 0.0);
        data.put(FireworkKeys.DY, 1.0);
        data.put(FireworkKeys.DZ, 0.0);
        defaults = data.clone();
    }

    @Override
    public void run() {
        Map<String, Object> params = new HashMap<>();
        data.forEach((key, value) -> params.put(key.name(), value));
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        if (ph != null) {
            ph.spawnFirework(params);
            return;
        }
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (lh != null) lh.spawnFirework(params);
    }

    @Override
    public void setData(EnumMap<FireworkKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        setTokens(FireworkKeys.values(), tokens, (key, token) -> switch (key) {
            case TYPE -> coerce(TypeKey.FIREWORK_TYPE, token);
            case COLOR, FADE -> coerce(TypeKey.COLOR, token);
            case FLICKER, TRAIL -> parseFlag(token);
            case NUMBER, POWER -> Integer.parseInt(token);
            default -> Double.parseDouble(token);
        });
    }

    @Override
    public String toPermission() {
        return permission("firework");
    }
}
