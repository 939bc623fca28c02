// Stand-in for Minecraft's Component: chat text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, without its siblings. */
    String contents();

    static MutableComponent literal(String text) { return new MutableComponent(text == null ? "" : text); }

    static MutableComponent empty() { return new MutableComponent(""); }
}
