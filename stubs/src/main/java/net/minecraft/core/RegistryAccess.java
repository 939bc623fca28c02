// Stand-in for Minecraft's RegistryAccess: finds a registry's lookup by the registry's key.
package net.minecraft.core;

import net.minecraft.class_2378;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> HolderLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Every key resolves against the built-in registries here, biomes included; the game loads
        // biomes as data instead.
        Registry<T> registry = (Registry<T>) BuiltInRegistries.byKey((ResourceKey) key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return new HolderLookup<>(registry);
    }

    /** lookupOrThrow under its intermediary name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> class_7225<T> method_46762(class_5321<? extends class_2378<? extends T>> key) {
        return lookupOrThrow((ResourceKey) key);
    }
}
