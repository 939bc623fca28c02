// Stand-in for Minecraft's Registry: ids to values and back, with holders; a defaulted registry
// answers unknown ids and values with its default entry.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.class_2378;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> extends class_2378<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        this.key = key;
        this.defaultId = defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath);
    }

    /** Registers a value (the game does this while bootstrapping). */
    public <V extends T> V register(Identifier id, V value) {
        // Registration stays open at any time in this stub, while the game freezes its built-in
        // registries after bootstrap and refuses new entries.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration of " + id + " in " + key);
        byId.put(id, value);
        byValue.put(value, new Holder<>(value, ResourceKey.create(key, id)));
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public Identifier getKey(T value) {
        Holder<T> holder = byValue.get(value);
        return holder != null ? holder.key().identifier() : defaultId;
    }

    public T getValue(Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public Optional<Holder<T>> get(Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value == null ? Optional.empty() : Optional.of(byValue.get(value));
    }

    public Optional<Holder<T>> get(ResourceKey<T> key) { return key == null ? Optional.empty() : get(key.identifier()); }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byId.keySet()); }

    public Holder<T> wrapAsHolder(T value) {
        Holder<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }

    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
