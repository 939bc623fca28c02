/*
 * Starts the effects on a NeoForge server, once per process: installs the NeoForge handles,
 * drives the glide keep-alive from every server post-tick, and registers the built-in effects
 * with NeoForge defaults. Tokens stay strings (the default coercer); the handles resolve them
 * through the registries when an effect runs.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;
import io.github.garmerio.effectsapi.common.spi.ValueCoercer;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class NeoForgeEffectsInitializer {

    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private NeoForgeEffectsInitializer() {
    }

    public static void registerAll() {
        if (!REGISTERED.compareAndSet(false, true)) return;
        NeoForgeHandles.register();
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> GlideKeepAlive.tick());
        EffectFactory.setCoercer(ValueCoercer.DEFAULT);
        EffectFactory.registerBuiltInEffects(
                SoundEvents.PLAYER_LEVELUP,
                ParticleTypes.EXPLOSION,
                MobEffects.BLINDNESS.value(),
                "BALL", "WHITE", "PIANO");
    }
}
