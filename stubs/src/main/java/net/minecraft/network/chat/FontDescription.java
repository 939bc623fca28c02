// Stand-in for Minecraft's FontDescription: the font a styled text is drawn in, named by a resource.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
