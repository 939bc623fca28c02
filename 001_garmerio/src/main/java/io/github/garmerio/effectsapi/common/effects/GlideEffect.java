/*
 * Lifts the target player (or the player at the target location) and keeps them gliding until
 * they land; the platform does the lift and registers the player with GlideKeepAlive. Config
 * tokens in order: lift in blocks, highest Y, landing timeout in ticks (0 = GlideKeepAlive's
 * maximum), allow fireworks, place a platform on shutdown, platform material.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.EnumMap;

public class GlideEffect extends Effect<GlideEffect.GlideKeys> {

    public enum GlideKeys {
        LIFT, MAX_Y, TIMEOUT, FIREWORKS, PLACE_ON_SHUTDOWN, MATERIAL
    }

    public GlideEffect() {
        super(new EnumMap<>(GlideKeys.class));
        data.put(GlideKeys.LIFT, 100);
        data.put(GlideKeys.MAX_Y, 320);
        data.put(GlideKeys.TIMEOUT, 0);
        data.put(GlideKeys.FIREWORKS, false);
        data.put(GlideKeys.PLACE_ON_SHUTDOWN, true);
        data.put(GlideKeys.MATERIAL, "GLASS");
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        if (ph == null) return;
        ph.startGlide((int) num(GlideKeys.LIFT), (int) num(GlideKeys.MAX_Y), (int) num(GlideKeys.TIMEOUT),
                flag(GlideKeys.FIREWORKS), flag(GlideKeys.PLACE_ON_SHUTDOWN), String.valueOf(data.get(GlideKeys.MATERIAL)));
    }

    @Override
    public void setData(EnumMap<GlideKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        setTokens(GlideKeys.values(), tokens, (key, token) -> switch (key) {
            case LIFT, MAX_Y, TIMEOUT -> Integer.parseInt(token);
            case FIREWORKS, PLACE_ON_SHUTDOWN -> parseFlag(token);
            case MATERIAL -> coerce(TypeKey.MATERIAL, token);
        });
    }

    @Override
    public String toPermission() {
        return permission("glide");
    }
}
