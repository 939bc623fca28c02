/*
 * Kills the target player (or the player at the target location). It has no settings, so the key
 * enum holds only a placeholder; registered as both DEATH and KILL.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;

import java.util.EnumMap;

public class DeathEffect extends Effect<DeathEffect.DeathKeys> {

    public enum DeathKeys {
        DUMMY
    }

    public DeathEffect() {
        super(new EnumMap<>(DeathKeys.class));
        defaults = data.clone();
    }

    @Override
    public void run() {
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (ph == null && lh != null) ph = EffectTarget.playerAt(lh);
        if (ph == null) return;
        ph.kill();
    }

    @Override
    public void setData(EnumMap<DeathKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        // no token vocabulary
    }

    @Override
    public String toPermission() {
        return "death";
    }
}
