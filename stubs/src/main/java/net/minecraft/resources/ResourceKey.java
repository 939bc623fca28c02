// Stand-in for Minecraft's ResourceKey: an interned (registry, id) pair.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import net.minecraft.class_5321;
import net.minecraft.core.Registry;

public final class ResourceKey<T> extends class_5321<T> {
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private static final ConcurrentMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    /**
     * Only toString reads this here, while the game's ResourceKey also exposes it through
     * registry() and isFor.
     */
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registry, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " / " + id, k -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) {
        return intern(registryKey.identifier, id);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return intern(ROOT, id); }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
