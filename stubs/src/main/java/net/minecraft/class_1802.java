// Stand-in for Minecraft's Items under its intermediary name.
package net.minecraft;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class class_1802 {
    /** FIREWORK_ROCKET */
    public static final Item field_8639 = Items.FIREWORK_ROCKET;

    private class_1802() { }
}
