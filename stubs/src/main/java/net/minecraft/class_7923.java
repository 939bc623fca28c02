// Stand-in for Minecraft's BuiltInRegistries under its intermediary name.
package net.minecraft;

import net.minecraft.core.registries.BuiltInRegistries;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class class_7923 {
    /** BLOCK */
    public static final class_2378<class_2248> field_41175 = (class_2378) BuiltInRegistries.BLOCK;

    private class_7923() { }
}
