// Stand-in for Minecraft's HolderLookup: read access to the entries of one registry.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.class_7225;
import net.minecraft.resources.ResourceKey;

public class HolderLookup<T> extends class_7225<T> {
    private final Registry<T> registry;

    public HolderLookup(Registry<T> registry) { this.registry = registry; }

    public Optional<Holder<T>> get(ResourceKey<T> key) { return registry.get(key); }
}
