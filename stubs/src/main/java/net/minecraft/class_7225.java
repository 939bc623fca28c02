// Stand-in for Minecraft's HolderLookup under its intermediary name; every instance is a Mojang-named
// net.minecraft.core.HolderLookup, which extends this class.
package net.minecraft;

public abstract class class_7225<T> {
}
