// Stand-in for Minecraft's Holder under its intermediary name; every instance is a Mojang-named
// net.minecraft.core.Holder, which extends this class.
package net.minecraft;

import java.util.Optional;
import net.minecraft.core.Holder;

public abstract class class_6880<T> {
    /** unwrapKey */
    @SuppressWarnings("unchecked")
    public Optional<class_5321<T>> method_40230() { return ((Holder<T>) this).unwrapKey().map(k -> (class_5321<T>) k); }
}
