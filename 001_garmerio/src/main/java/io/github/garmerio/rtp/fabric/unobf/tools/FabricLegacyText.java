/*
 * Legacy-coded text ('&' or '§' codes, "&x&R&R&G&G&B&B" hex colours, and the MiniMessage colour
 * tags MiniMessageColorExpander knows) turned into chat components for Fabric. A colour code starts
 * a fresh style, a format code adds to the current one, &r resets; an unknown code stays as text;
 * <font:key> ... </font> sets the font of the text it encloses.
 * parseInteractive also makes the text run or suggest a command when clicked and show the hover
 * text; toLegacyString gives the section-sign form for places that take plain strings.
 */
package io.github.garmerio.rtp.fabric.unobf.tools;

import io.github.garmerio.server.api.MiniMessageColorExpander;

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

/** Legacy colour codes to Fabric components. */
public final class FabricLegacyText {
    /** A MiniMessage font tag, {@code <font:key>} (group 1 the font's key) or {@code </font>}. */
    private static final Pattern FONT_TAG = Pattern.compile("<font:((?:[a-z0-9_.-]+:)?[a-z0-9_./-]+)>|</font>");

    private FabricLegacyText() {
    }

    public static MutableComponent parse(String text) {
        String s = MiniMessageColorExpander.expand(text == null ? "" : text);
        MutableComponent out = Component.empty();
        StringBuilder run = new StringBuilder();
        Style style = Style.EMPTY;
        FontDescription font = null;
        Matcher tag = FONT_TAG.matcher(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<' && tag.region(i, s.length()).lookingAt()) {
                if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(font == null ? style : style.withFont(font)));
                run.setLength(0);
                font = tag.group(1) == null ? null : new FontDescription.Resource(Identifier.parse(tag.group(1)));
                i = tag.end() - 1;
                continue;
            }
            if ((c == '&' || c == '\u00a7') && i + 1 < s.length()) {
                char code = Character.toLowerCase(s.charAt(i + 1));
                Integer rgb = code == 'x' ? hex(s, i + 2) : null;
                ChatFormatting format = ChatFormatting.getByCode(code);
                if (rgb != null || format != null) {
                    if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(font == null ? style : style.withFont(font)));
                    run.setLength(0);
                    if (rgb != null) {
                        style = Style.EMPTY.withColor(rgb);
                        i += 13;
                        continue;
                    }
                    style = format == ChatFormatting.RESET ? Style.EMPTY
                            : format.isColor() ? Style.EMPTY.withColor(format) : style.applyFormat(format);
                    i++;
                    continue;
                }
            }
            run.append(c);
        }
        if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(font == null ? style : style.withFont(font)));
        return out;
    }

    /** The colour of six code-marked hex digits starting at {@code from} ("&R&R&G&G&B&B"), or null. */
    private static Integer hex(String s, int from) {
        if (from + 12 > s.length()) return null;
        StringBuilder digits = new StringBuilder();
        for (int i = from; i < from + 12; i += 2) {
            char marker = s.charAt(i);
            if (marker != '&' && marker != '\u00a7' || Character.digit(s.charAt(i + 1), 16) < 0) return null;
            digits.append(s.charAt(i + 1));
        }
        return Integer.parseInt(digits.toString(), 16);
    }

    /** The text with its '&' codes written as section signs. */
    public static String toLegacyString(String text) {
        if (text == null) return "";
        return MiniMessageColorExpander.expand(text).replaceAll("&([0-9a-fA-Fk-oK-OrRxX])", "\u00a7$1");
    }

    /** The text, clicked to run ({@code runCommand}) or suggest {@code click}, hovered to show {@code hover}. */
    public static MutableComponent parseInteractive(String text, String hover, String click, boolean runCommand) {
        Style style = Style.EMPTY;
        if (click != null) style = style.withClickEvent(runCommand ? new ClickEvent.RunCommand(click) : new ClickEvent.SuggestCommand(click));
        if (hover != null && !hover.isEmpty()) style = style.withHoverEvent(new HoverEvent.ShowText(parse(hover)));
        return parse(text).setStyle(style);
    }
}
