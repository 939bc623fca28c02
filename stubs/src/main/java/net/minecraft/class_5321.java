// Stand-in for Minecraft's ResourceKey under its intermediary name; every instance is a Mojang-named
// net.minecraft.resources.ResourceKey, which extends this class.
package net.minecraft;

import net.minecraft.resources.ResourceKey;

public abstract class class_5321<T> {
    /** identifier (the key's id within its registry) */
    public class_2960 method_29177() { return ((ResourceKey<?>) this).identifier(); }
}
