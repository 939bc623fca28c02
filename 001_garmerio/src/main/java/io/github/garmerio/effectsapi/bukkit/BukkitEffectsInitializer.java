/*
 * Bukkit side of the effects setup, done once per process: BukkitHandles becomes the effect
 * accessor (players and locations of effects are wrapped by it), tokens of effect settings are
 * resolved to Bukkit values (sounds, particles, potion types, materials, firework types, colours,
 * instruments), and the built-in effects are registered with Bukkit defaults. The GLIDE
 * keep-alive is ticked by EffectsAPI.init.
 */
package io.github.garmerio.effectsapi.bukkit;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.potion.PotionEffectType;

/** Registers the Bukkit effect handles, coercer and built-in effects. */
public final class BukkitEffectsInitializer {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private BukkitEffectsInitializer() {
    }

    public static void registerAll() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        ServerAccessors.setEffectAccessor(BukkitHandles.getInstance());
        EffectFactory.setCoercer(BukkitHandles::resolve);
        EffectFactory.registerBuiltInEffects(
                Sound.ENTITY_PLAYER_LEVELUP,
                Particle.EXPLOSION,
                PotionEffectType.BLINDNESS,
                "BALL", "WHITE", "PIANO");
    }
}
