// Stand-in for Minecraft's Holder: a value, with its registry key when it is registered.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.class_6880;
import net.minecraft.resources.ResourceKey;

public class Holder<T> extends class_6880<T> {
    private final T value;
    private final ResourceKey<T> key;

    Holder(T value, ResourceKey<T> key) {
        this.value = value;
        this.key = key;
    }

    public static <T> Holder<T> direct(T value) { return new Holder<>(value, null); }

    public T value() { return value; }
    ResourceKey<T> key() { return key; }
    public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }

    /**
     * A registered holder prints only its key's id here, where Minecraft prints
     * Reference{key=value}.
     */
    @Override public String toString() { return key != null ? key.identifier().toString() : "Direct{" + value + "}"; }
}
