/*
 * Carries the live facts that config checks compare against: known world names, known effect
 * names, and the class loader used to find bundled resources. HEADLESS serves when nothing is
 * bound, while live() queries the server accessor and effect registry afresh on every call. Checks
 * read the sets through worlds() and effects(). There an empty Optional means unknown, so the
 * check skips, rather than meaning that none exist.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.effectsapi.common.EffectFactory;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;

/**
 * Live inputs required by config PBIT checks that compare the on-disk snapshot with
 * runtime reality. The world and effect sets are nullable: a check whose inputs are
 * absent skips, while {@link #live()} binds the live world set and effect registry.
 */
public record ConfigEnvironment(Set<String> worldNames, Set<String> effectNames, ClassLoader resources) {

    /** Headless default: no live registries -- world/effect checks skip, classpath still resolves jar resources. */
    public static final ConfigEnvironment HEADLESS = new ConfigEnvironment(null, null, RTP.class.getClassLoader());

    public ConfigEnvironment {
        // Non-null sets are copied into unmodifiable ones, and Set.copyOf throws on null elements.
        // Null is kept as null because it marks an absent registry, which differs from an empty
        // set.
        worldNames = worldNames == null ? null : Set.copyOf(worldNames);
        effectNames = effectNames == null ? null : Set.copyOf(effectNames);
        // A null loader falls back to RTP's own, so resource lookups always have a loader.
        resources = resources == null ? RTP.class.getClassLoader() : resources;
    }

    /** Live world names, when a world registry was bound. */
    public Optional<Set<String>> worlds() {
        return Optional.ofNullable(worldNames);
    }

    /** Live effect names, when an effect registry was bound. */
    public Optional<Set<String>> effects() {
        return Optional.ofNullable(effectNames);
    }

    /**
     * Returns a copy that differs only in the effect set; passing null makes effect checks skip.
     */
    public ConfigEnvironment withEffectNames(final Set<String> names) {
        return new ConfigEnvironment(worldNames, names, resources);
    }

    /**
     * Live inputs from the running plugin. The world set is bound whenever a server
     * accessor is installed, even when it holds no worlds; only resolution failures
     * leave it null. Effect names are null without an accessor or when none are found.
     */
    public static ConfigEnvironment live() {
        final var accessor = RTPRuntime.serverAccessor();
        Set<String> worlds = null;
        if (accessor != null) {
            try {
                // The insertion order follows the accessor's world order and duplicate names
                // collapse. Null worlds and null names are left out.
                final var names = new LinkedHashSet<String>();
                for (final var world : accessor.getRTPWorlds()) {
                    if (world != null && world.name() != null) {
                        names.add(world.name());
                    }
                }
                worlds = names;
            } catch (final RuntimeException ex) {
                RTP.log(Level.FINE, "[RTP bit] world names unavailable for config PBIT", ex);
            }
        }
        return new ConfigEnvironment(worlds,
                accessor == null ? null : registeredEffects(), RTP.class.getClassLoader());
    }

    /** Uppercased names of registered effects, or null when none are discoverable. */
    static Set<String> registeredEffects() {
        try {
            final var names = new LinkedHashSet<String>();
            for (final var name : EffectFactory.registeredNames()) {
                if (name != null && !name.isBlank()) {
                    // Names are uppercased with Locale.ROOT so the set does not depend on the
                    // server's default locale.
                    names.add(name.toUpperCase(Locale.ROOT));
                }
            }
            // An empty registry is reported as null, so effect checks skip rather than flag every
            // named effect as unknown.
            return names.isEmpty() ? null : names;
        } catch (RuntimeException | LinkageError ex) {
            RTP.log(Level.FINE, "[RTP bit] effect names unavailable for config PBIT", ex);
            return null;
        }
    }
}
