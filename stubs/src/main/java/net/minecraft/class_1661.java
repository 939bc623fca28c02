// Stand-in for Minecraft's Inventory under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.entity.player.Inventory, which extends this class.
package net.minecraft;

import net.minecraft.world.entity.player.Inventory;

public abstract class class_1661 {
    /** dropAll */
    public void method_7388() { ((Inventory) this).dropAll(); }
}
