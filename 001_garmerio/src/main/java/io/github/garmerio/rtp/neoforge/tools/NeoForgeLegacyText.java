/*
 * Turns legacy-formatted text ('&' or '§' followed by a colour or format code, e.g. "&aHi &lthere")
 * into chat components for a NeoForge server. A colour code starts a fresh style (it clears bold
 * and the like, as legacy text does), a format code adds to the current style and 'r' resets it;
 * a marker not followed by a known code stays as typed; <font:key> ... </font> sets the font of the
 * text it encloses. Interactive text also carries a hover text and a click that runs or suggests a
 * command.
 */
package io.github.garmerio.rtp.neoforge.tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class NeoForgeLegacyText {

    /** A MiniMessage font tag, {@code <font:key>} (group 1 the font's key) or {@code </font>}. */
    private static final Pattern FONT_TAG = Pattern.compile("<font:((?:[a-z0-9_.-]+:)?[a-z0-9_./-]+)>|</font>");

    /** What a click on interactive text does with its command. */
    public enum ClickKind { RUN, SUGGEST }

    private NeoForgeLegacyText() {
    }

    /** The text as one component whose siblings are the differently styled runs. */
    public static MutableComponent parse(String text) {
        MutableComponent root = Component.empty();
        if (text == null || text.isEmpty()) return root;
        Style style = Style.EMPTY;
        FontDescription font = null;
        Matcher tag = FONT_TAG.matcher(text);
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean fontTag = c == '<' && tag.region(i, text.length()).lookingAt();
            ChatFormatting format = !fontTag && (c == '&' || c == '§') && i + 1 < text.length()
                    ? formatting(text.charAt(i + 1)) : null;
            if (format == null && !fontTag) {
                run.append(c);
                continue;
            }
            if (!run.isEmpty()) {
                root.append(Component.literal(run.toString()).setStyle(font == null ? style : style.withFont(font)));
                run.setLength(0);
            }
            if (fontTag) {
                font = tag.group(1) == null ? null : new FontDescription.Resource(Identifier.parse(tag.group(1)));
                i = tag.end() - 1;
                continue;
            }
            if (format == ChatFormatting.RESET) style = Style.EMPTY;
            else if (format.isColor()) style = Style.EMPTY.withColor(format);
            else style = style.applyFormat(format);
            i++;
        }
        if (!run.isEmpty()) root.append(Component.literal(run.toString()).setStyle(font == null ? style : style.withFont(font)));
        return root;
    }

    /** The text with every '&' code turned into its '§' form, for places that take a legacy string. */
    public static String toLegacyString(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c == '&' && i + 1 < text.length() && formatting(text.charAt(i + 1)) != null ? '§' : c);
        }
        return out.toString();
    }

    /**
     * The parsed text with a hover (when the hover text is not blank) and a click (when the click
     * value is not null) on the whole of it.
     */
    public static Component parseInteractive(String text, String hover, String click, ClickKind kind) {
        MutableComponent out = parse(text);
        if (hover != null && !hover.isBlank()) {
            HoverEvent hoverEvent = new HoverEvent.ShowText(parse(hover));
            out.withStyle(s -> s.withHoverEvent(hoverEvent));
        }
        if (click != null) {
            ClickEvent clickEvent = kind == ClickKind.RUN ? new ClickEvent.RunCommand(click) : new ClickEvent.SuggestCommand(click);
            out.withStyle(s -> s.withClickEvent(clickEvent));
        }
        return out;
    }

    private static ChatFormatting formatting(char code) {
        return ChatFormatting.getByCode(Character.toLowerCase(code));
    }
}
