/*
 * What an effect runs on: a player, a location, or both together. The static helpers accept any
 * target (a handle, an EffectTarget or a raw platform object) and turn it into a handle, asking
 * the registered server or effect accessor to wrap raw platform objects. A target that cannot be
 * wrapped gives null.
 */
package io.github.garmerio.effectsapi.common.spi;

import io.github.garmerio.server.api.ServerAccessors;

import org.jetbrains.annotations.Nullable;

/**
 * A player and/or a location for one effect run.
 *
 * @param player   a {@link PlayerHandle} or raw platform player, may be null
 * @param location a {@link LocationHandle} or raw platform location, may be null
 */
public record EffectTarget(@Nullable Object player, @Nullable Object location) {

    public static @Nullable PlayerHandle wrapPlayer(@Nullable Object target) {
        if (target == null || target instanceof PlayerHandle) return (PlayerHandle) target;
        if (target instanceof EffectTarget et) return wrapPlayer(et.player());
        return ServerAccessors.wrapEffectPlayer(target) instanceof PlayerHandle ph ? ph : null;
    }

    /** An EffectTarget gives its location, or its player's position when it has none. */
    public static @Nullable LocationHandle wrapLocation(@Nullable Object target) {
        if (target == null || target instanceof LocationHandle) return (LocationHandle) target;
        if (target instanceof EffectTarget et) {
            return wrapLocation(et.location() != null ? et.location() : et.player());
        }
        return ServerAccessors.wrapEffectLocation(target) instanceof LocationHandle lh ? lh : null;
    }

    /** The player standing at {@code location}, when the platform can tell. */
    public static @Nullable PlayerHandle playerAt(@Nullable LocationHandle location) {
        return ServerAccessors.resolveEffectPlayerAt(location) instanceof PlayerHandle ph ? ph : null;
    }
}
