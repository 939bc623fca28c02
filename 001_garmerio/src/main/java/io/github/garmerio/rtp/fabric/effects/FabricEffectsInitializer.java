/*
 * Performs the one-time Fabric setup for effects-api. It registers the platform handles, hooks
 * GlideKeepAlive into the end of every server tick and installs the Fabric value coercer. It then
 * registers the built-in effects, using two registry entries resolved by id together with fixed
 * default names.
 */
package io.github.garmerio.rtp.fabric.effects;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Registry glue for effects-api on Fabric.
 */
public final class FabricEffectsInitializer {
    /**
     * The flag makes registerAll a no-op after the first call, and compareAndSet ensures that
     * concurrent first calls register only once.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private FabricEffectsInitializer() {
    }

    public static void registerAll() {
        if (!REGISTERED.compareAndSet(false, true)) return;

        FabricHandles.register();
        // The hook is never unregistered, so the keep-alive tick runs on every server tick from
        // then on.
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) server -> GlideKeepAlive.tick());
        EffectFactory.setCoercer(new FabricValueCoercer());
        // The arguments are positional, so their order must match the parameters of
        // registerBuiltInEffects.
        EffectFactory.registerBuiltInEffects(
                FabricRegistryCompat.resolve(
                        class_7923.field_41172,
                        class_2960.method_12829("minecraft:entity.player.levelup")
                ),
                class_2398.field_11236,
                FabricRegistryCompat.resolve(
                        class_7923.field_41174,
                        class_2960.method_12829("minecraft:blindness")
                ),
                "BALL",
                "WHITE",
                "PIANO"
        );
    }
}
