// Stand-in for Minecraft's Style: colour, decorations, click/hover events and font of a component.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    /**
     * Carries no insertion text or shadow colour, both of which the game's Style also holds.
     */
    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
    }

    public ClickEvent getClickEvent() { return clickEvent; }

    public Style withColor(ChatFormatting format) { return withColor(format == null ? null : format.getColor()); }
    public Style withColor(Integer rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent, font); }
    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent, font); }
    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent, font); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, font); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, font); }
    public Style withFont(FontDescription f) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, f); }

    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            // A colour format here resets bold, italic and the other decorations to unset, while
            // the game's applyFormat keeps them and changes only the colour.
            default -> new Style(f.getColor(), null, null, null, null, null, clickEvent, hoverEvent, font);
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
                && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
                && java.util.Objects.equals(strikethrough, s.strikethrough) && java.util.Objects.equals(obfuscated, s.obfuscated)
                && java.util.Objects.equals(clickEvent, s.clickEvent) && java.util.Objects.equals(hoverEvent, s.hoverEvent)
                && java.util.Objects.equals(font, s.font);
    }

    @Override public int hashCode() { return java.util.Objects.hash(color, bold, italic, underlined, clickEvent, hoverEvent); }
}
