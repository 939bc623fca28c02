// Stand-in for Minecraft's Component under its intermediary name; the Mojang-named
// net.minecraft.network.chat.Component extends it.
package net.minecraft;

import net.minecraft.network.chat.Component;

public interface class_2561 {
    String getString();

    /** Component.literal */
    static class_2561 method_43470(String text) { return Component.literal(text); }
}
