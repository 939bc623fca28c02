// Stand-in for Minecraft's Registries (registry keys) under its intermediary name.
package net.minecraft;

import net.minecraft.core.registries.Registries;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class class_7924 {
    /** BLOCK */
    public static final class_5321<class_2378<class_2248>> field_41254 = (class_5321) Registries.BLOCK;

    private class_7924() { }
}
