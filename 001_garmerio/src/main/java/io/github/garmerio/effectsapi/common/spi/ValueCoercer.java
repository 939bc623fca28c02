/*
 * Turns one config token into the value an effect hands to its handle. Platforms bind their own
 * implementation through EffectFactory.setCoercer so sounds, particles and potions resolve to
 * registry objects. DEFAULT keeps the trimmed token as a string, which every handle accepts and
 * resolves itself; a blank token is rejected.
 */
package io.github.garmerio.effectsapi.common.spi;

import org.jetbrains.annotations.NotNull;

public interface ValueCoercer {

    /**
     * @return the platform value for {@code token}
     * @throws IllegalArgumentException when the token names nothing of that kind
     */
    @NotNull Object parse(@NotNull TypeKey key, @NotNull String token);

    /** Platform-neutral coercer: the trimmed token itself. */
    ValueCoercer DEFAULT = (key, token) -> {
        String t = token == null ? "" : token.trim();
        if (t.isEmpty()) throw new IllegalArgumentException("empty " + key + " token");
        return t;
    };
}
