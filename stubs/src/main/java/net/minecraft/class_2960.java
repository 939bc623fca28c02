// Stand-in for Minecraft's Identifier under its intermediary name (Fabric mappings); every instance
// is a Mojang-named net.minecraft.resources.Identifier, which extends this class.
package net.minecraft;

import net.minecraft.resources.Identifier;

public abstract class class_2960 {
    /** getNamespace */
    public String method_12836() { return ((Identifier) this).getNamespace(); }

    /** getPath */
    public String method_12832() { return ((Identifier) this).getPath(); }
}
