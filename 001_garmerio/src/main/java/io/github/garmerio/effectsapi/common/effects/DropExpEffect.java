/*
 * Resolves the effect's target to a player and has that player drop their experience at the
 * resolved location. A target that yields no player does nothing. The config map has no real keys,
 * so data is only ever the constructor's defaults merged with whatever setData receives.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;

import java.util.EnumMap;

/**
 * Makes the target player drop their experience at the target location
 * ({@link PlayerHandle#dropExperience}). If the target is only a location, the player at that
 * location is used.
 */
public class DropExpEffect extends Effect<DropExpEffect.DropExpKeys> {

    public enum DropExpKeys {
        DUMMY
    }

    public DropExpEffect() {
        super(new EnumMap<>(DropExpKeys.class));
        // no real config; keep the as-constructed data as the defaults setData starts from
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        // A player target is used as is; only a location-only target falls back to the player
        // there, and lh may stay null when passed on.
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        if (ph == null) return;

        ph.dropExperience(lh);
    }

    @Override
    public void setData(EnumMap<DropExpKeys, Object> data) {
        // A null map keeps the current data rather than clearing it.
        if (data == null) return;
        // Merging onto a clone of defaults means keys missing from the argument revert to
        // defaults, and the clone keeps putAll from altering defaults.
        EnumMap<DropExpKeys, Object> copy = (defaults != null) ? defaults.clone() : new EnumMap<>(DropExpKeys.class);
        copy.putAll(data);
        this.data = copy;
    }

    @Override
    public void setData(String... tokens) {
        // no token vocabulary
    }

    @Override
    public String toPermission() {
        return "drop_exp";
    }
}
