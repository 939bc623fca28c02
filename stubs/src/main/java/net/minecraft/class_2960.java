// Stand-in for Minecraft's Identifier under its intermediary name (Fabric mappings); every instance
// is a Mojang-named net.minecraft.resources.Identifier, which extends this class.
package net.minecraft;

import net.minecraft.resources.Identifier;

public abstract class class_2960 {
    /** Identifier.tryParse: null when the text is not a valid identifier. */
    public static class_2960 method_12829(String id) { return Identifier.tryParse(id); }

    /** getNamespace */
    public String method_12836() { return ((Identifier) this).getNamespace(); }

    /** getPath */
    public String method_12832() { return ((Identifier) this).getPath(); }
}
