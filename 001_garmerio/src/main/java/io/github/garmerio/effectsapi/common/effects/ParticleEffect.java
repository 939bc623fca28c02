/*
 * Spawns particles for the target player, or at the target location when there is no player.
 * Config tokens in order: particle, count, dx, dy, dz, speed. For a player dx/dy/dz offset the
 * spawn point; at a location the platform uses them as the spread.
 */
package io.github.garmerio.effectsapi.common.effects;

import io.github.garmerio.effectsapi.common.Effect;
import io.github.garmerio.effectsapi.common.spi.EffectTarget;
import io.github.garmerio.effectsapi.common.spi.LocationHandle;
import io.github.garmerio.effectsapi.common.spi.PlayerHandle;
import io.github.garmerio.effectsapi.common.spi.TypeKey;

import java.util.EnumMap;

public class ParticleEffect extends Effect<ParticleEffect.ParticleKeys> {

    public enum ParticleKeys {
        TYPE, NUMBER, DX, DY, DZ, SPEED
    }

    public ParticleEffect() {
        this("minecraft:explosion");
    }

    /** @param particle the default particle, a platform object or an id */
    public ParticleEffect(Object particle) {
        super(new EnumMap<>(ParticleKeys.class));
        data.put(ParticleKeys.TYPE, particle);
        data.put(ParticleKeys.NUMBER, 16);
        data.put(ParticleKeys.DX, 0.0);
        data.put(ParticleKeys.DY, 1.0);
        data.put(ParticleKeys.DZ, 0.0);
        data.put(ParticleKeys.SPEED, 0.1);
        defaults = data.clone();
    }

    @Override
    public void run() {
        Object type = data.get(ParticleKeys.TYPE);
        int count = (int) num(ParticleKeys.NUMBER);
        double dx = num(ParticleKeys.DX), dy = num(ParticleKeys.DY), dz = num(ParticleKeys.DZ);
        double speed = num(ParticleKeys.SPEED);
        PlayerHandle ph = EffectTarget.wrapPlayer(target);
        if (ph != null) {
            ph.spawnParticle(type, count, dx, dy, dz, speed);
            return;
        }
        LocationHandle lh = EffectTarget.wrapLocation(target);
        if (lh != null) lh.spawnParticle(type, count, dx, dy, dz, speed);
    }

    @Override
    public void setData(EnumMap<ParticleKeys, Object> data) {
        mergeData(data);
    }

    @Override
    public void setData(String... tokens) {
        setTokens(ParticleKeys.values(), tokens, (key, token) -> switch (key) {
            case TYPE -> coerce(TypeKey.PARTICLE, token);
            case NUMBER -> Integer.parseInt(token);
            default -> Double.parseDouble(token);
        });
    }

    @Override
    public String toPermission() {
        return permission("particle");
    }
}
