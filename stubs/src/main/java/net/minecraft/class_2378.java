// Stand-in for Minecraft's Registry under its intermediary name; every instance is a Mojang-named
// net.minecraft.core.Registry, which extends this class.
package net.minecraft;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public abstract class class_2378<T> {
    @SuppressWarnings("unchecked")
    private Registry<T> self() { return (Registry<T>) this; }

    /** getKey: the id of a registered value */
    public class_2960 method_10221(T value) { return self().getKey(value); }
}
