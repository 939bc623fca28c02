package io.github.garmerio.effectsapi.fabric_unobf;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;

/**
 * Fabric entry point for the unobfuscated build.
 *
 * <p>{@link #registerAll()} registers the handles, the glide keep-alive tick,
 * the value coercer and the built-in sound/particle/potion effect presets.
 */
public final class FabricEffectsInitializer {

	private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

	private FabricEffectsInitializer() {
	}

	/**
	 * Registers the handles, the glide keep-alive tick, the {@link FabricValueCoercer}
	 * and the built-in presets. Guarded by an {@link AtomicBoolean} so only the first
	 * call does anything.
	 */
	public static void registerAll() {
		// compareAndSet makes the guard atomic, so even concurrent first calls register everything
		// exactly once. A second tick listener would run GlideKeepAlive twice per server tick.
		if (!REGISTERED.compareAndSet(false, true)) return;

		FabricHandlesUnobf.register();

		ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) (MinecraftServer server) -> GlideKeepAlive.tick());

		EffectFactory.setCoercer(new FabricValueCoercer());

		EffectFactory.registerBuiltInEffects(
			SoundEvents.PLAYER_LEVELUP,
			ParticleTypes.EXPLOSION,
			MobEffects.BLINDNESS.value(),
			"BALL", "WHITE", "PIANO"
		);
	}
}
