/*
 * Renders a message with MiniMessage tags into chat components for a player. Colour and style tags
 * and '&' codes become legacy colours (MiniMessageColorExpander); <click:action:value> ...
 * </click> and <hover:show_text:'text'> ... </hover> put a click or hover event on the text they
 * enclose, <font:key> ... </font> sets its font. Colours carry on across those tags. Unknown tags
 * stay as written.
 */
package io.github.garmerio.rtp.bukkitplatform.tools;

import io.github.garmerio.server.api.MiniMessageColorExpander;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;

/** MiniMessage text to chat components. */
public final class MiniMessageRenderer {
    /**
     * Six alternatives are tried at each position. Groups 1 and 2 are a click action and value.
     * Groups 3 to 5 are the hover text when single-quoted, double-quoted or bare, and group 6 is a
     * font key. A quoted hover text may hold '>', but a bare one may not.
     */
    private static final Pattern EVENT_TAG = Pattern.compile(
            "<click:([a-z_]+):([^>]*)>|</click>|<hover:show_text:(?:'([^']*)'|\"([^\"]*)\"|([^>]*))>|</hover>|<font:([^>]*)>|</font>",
            Pattern.CASE_INSENSITIVE);

    private MiniMessageRenderer() {
    }

    public static BaseComponent[] render(String raw) {
        List<BaseComponent> out = new ArrayList<>();
        ClickEvent click = null;
        HoverEvent hover = null;
        String font = null;
        // Holds the section-sign colour and style codes in force at the end of the text emitted so
        // far. They are prefixed to the next part so that a colour opened before a tag still
        // applies after it.
        String carry = "";
        Matcher m = EVENT_TAG.matcher(raw == null ? "" : raw);
        int at = 0;
        while (true) {
            boolean found = m.find();
            // This is the text between the previous tag's end and this tag's start, or up to the
            // end of raw after the last tag.
            String part = raw == null ? "" : raw.substring(at, found ? m.start() : raw.length());
            if (!part.isEmpty()) {
                String legacy = carry + legacy(part);
                // fromLegacyText splits at colour changes, so every piece gets the events open at
                // this point.
                for (BaseComponent c : TextComponent.fromLegacyText(legacy)) {
                    if (click != null) c.setClickEvent(click);
                    if (hover != null) c.setHoverEvent(hover);
                    if (font != null) c.setFont(font);
                    out.add(c);
                }
                // The carry is computed over the carried prefix plus this part. With "§a" carried
                // and a part "&lHi", legacy is "§a§lHi" and the new carry is "§a§l".
                carry = lastColors(legacy);
            }
            if (!found) break;
            String tag = m.group().toLowerCase(Locale.ROOT);
            if (tag.startsWith("<click:")) {
                // An unknown action makes clickEvent return null, which ends any click opened
                // before it.
                click = clickEvent(m.group(1), m.group(2));
            } else if (tag.equals("</click>")) {
                click = null;
            } else if (tag.startsWith("<hover:")) {
                String text = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
                // Hover text goes through the same colour expansion. A new hover tag replaces the
                // previous one without needing a closing tag.
                hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(TextComponent.fromLegacyText(legacy(text))));
            } else if (tag.startsWith("<font:")) {
                font = m.group(6);
            } else if (tag.equals("</font>")) {
                font = null;
            } else {
                // Only </hover> reaches here, because every other alternative of EVENT_TAG is
                // handled above.
                hover = null;
            }
            at = m.end();
        }
        return out.toArray(new BaseComponent[0]);
    }

    private static String legacy(String text) {
        return ChatColor.translateAlternateColorCodes('&', MiniMessageColorExpander.expand(text));
    }

    private static ClickEvent clickEvent(String action, String value) {
        try {
            return new ClickEvent(ClickEvent.Action.valueOf(action.toUpperCase(Locale.ROOT)), value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The colour and styles in force at the end of a section-sign text. */
    private static String lastColors(String text) {
        StringBuilder colors = new StringBuilder();
        for (int i = 0; i + 1 < text.length(); i++) {
            if (text.charAt(i) != ChatColor.COLOR_CHAR) continue;
            char c = Character.toLowerCase(text.charAt(i + 1));
            // A colour code or a reset clears the styles gathered so far. A reset then adds
            // nothing, so "§a§lX§rY" leaves an empty carry.
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || c == 'r') colors.setLength(0);
            if (c != 'r') colors.append(ChatColor.COLOR_CHAR).append(c);
            i++;
        }
        return colors.toString();
    }
}
