// Stand-in for Minecraft's MutableComponent: a text component that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style s = style;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return setStyle(s);
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }
    @Override public String contents() { return text; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    /**
     * Gives only the plain text, while the game's toString also shows the style and siblings.
     */
    @Override public String toString() { return getString(); }
}
