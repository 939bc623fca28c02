// Stand-in for Minecraft's BuiltInRegistries under its intermediary name.
package net.minecraft;

import net.minecraft.core.registries.BuiltInRegistries;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class class_7923 {
    /** SOUND_EVENT */
    public static final class_2378<class_3414> field_41172 = (class_2378) BuiltInRegistries.SOUND_EVENT;
    /** MOB_EFFECT */
    public static final class_2378<class_1291> field_41174 = (class_2378) BuiltInRegistries.MOB_EFFECT;
    /** BLOCK */
    public static final class_2378<class_2248> field_41175 = (class_2378) BuiltInRegistries.BLOCK;

    private class_7923() { }
}
