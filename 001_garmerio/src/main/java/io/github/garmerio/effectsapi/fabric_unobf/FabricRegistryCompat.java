/*
 * Registry lookups of the Fabric effects: the value registered under an id, or null for a null id
 * or an id the registry does not hold (a defaulted registry's fallback entry is not taken).
 */
package io.github.garmerio.effectsapi.fabric_unobf;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

/** Registry lookup by id. */
public final class FabricRegistryCompat {
    private FabricRegistryCompat() {
    }

    public static <T> T resolve(Registry<T> registry, Identifier id) {
        if (registry == null || id == null || !registry.containsKey(id)) return null;
        return registry.getValue(id);
    }
}
