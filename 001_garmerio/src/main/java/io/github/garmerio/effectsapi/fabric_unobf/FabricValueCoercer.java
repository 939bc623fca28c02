/*
 * Turns effect config tokens into game objects on Fabric: sounds to SoundEvent, particles to their
 * (simple) particle options, potion effects to MobEffect, looked up in the built-in registries.
 * A token is an id ("minecraft:entity.enderman.teleport", namespace minecraft when left out) or a
 * constant-style name whose underscores stand for the id's dots ("ENTITY_ENDERMAN_TELEPORT"); case
 * does not matter. Other kinds keep the trimmed token (ValueCoercer.DEFAULT).
 */
package io.github.garmerio.effectsapi.fabric_unobf;

import io.github.garmerio.effectsapi.common.spi.TypeKey;
import io.github.garmerio.effectsapi.common.spi.ValueCoercer;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

/** Fabric value coercer. */
public final class FabricValueCoercer implements ValueCoercer {
    @Override
    public @NotNull Object parse(@NotNull TypeKey key, @NotNull String token) {
        return switch (key) {
            case SOUND -> lookup(BuiltInRegistries.SOUND_EVENT, key, token);
            case POTION_EFFECT -> lookup(BuiltInRegistries.MOB_EFFECT, key, token);
            case PARTICLE -> {
                // Only a particle without options (a simple one) is its own options object.
                if (lookup(BuiltInRegistries.PARTICLE_TYPE, key, token) instanceof ParticleOptions options) yield options;
                throw new IllegalArgumentException("particle " + token + " needs options");
            }
            default -> ValueCoercer.DEFAULT.parse(key, token);
        };
    }

    private static <T> T lookup(Registry<T> registry, TypeKey key, String token) {
        String t = ValueCoercer.DEFAULT.parse(key, token).toString().toLowerCase(Locale.ROOT);
        int colon = t.indexOf(':');
        String namespace = colon < 0 ? Identifier.DEFAULT_NAMESPACE : t.substring(0, colon);
        String path = t.substring(colon + 1);
        T value = FabricRegistryCompat.resolve(registry, Identifier.tryParse(namespace + ":" + path));
        if (value != null) return value;
        String flat = path.replace('.', '_');
        for (Identifier id : registry.keySet()) {
            if (id.getNamespace().equals(namespace) && id.getPath().replace('.', '_').equals(flat)) return registry.getValue(id);
        }
        throw new IllegalArgumentException("unknown " + key + " '" + token + "'");
    }
}
