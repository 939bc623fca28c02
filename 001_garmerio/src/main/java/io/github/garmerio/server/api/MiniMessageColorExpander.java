/*
 * Expands colour shorthand into legacy '&' codes before they are translated to section signs:
 * hex colours written "&#RRGGBB" become "&x&R&R&G&G&B&B", and the MiniMessage colour and style
 * tags (<red>, <bold>, <reset>, ...) become their '&' code. Other text is kept as given.
 */
package io.github.garmerio.server.api;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Colour shorthand to legacy '&' codes. */
public final class MiniMessageColorExpander {
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern TAG = Pattern.compile("<(/?)([a-z_]+)>", Pattern.CASE_INSENSITIVE);
    private static final Map<String, Character> CODES = Map.ofEntries(
            Map.entry("black", '0'), Map.entry("dark_blue", '1'), Map.entry("dark_green", '2'),
            Map.entry("dark_aqua", '3'), Map.entry("dark_red", '4'), Map.entry("dark_purple", '5'),
            Map.entry("gold", '6'), Map.entry("gray", '7'), Map.entry("grey", '7'), Map.entry("dark_gray", '8'),
            Map.entry("dark_grey", '8'), Map.entry("blue", '9'), Map.entry("green", 'a'), Map.entry("aqua", 'b'),
            Map.entry("red", 'c'), Map.entry("light_purple", 'd'), Map.entry("yellow", 'e'), Map.entry("white", 'f'),
            Map.entry("obfuscated", 'k'), Map.entry("bold", 'l'), Map.entry("strikethrough", 'm'),
            Map.entry("underlined", 'n'), Map.entry("italic", 'o'), Map.entry("reset", 'r'));

    private MiniMessageColorExpander() {}

    public static String expand(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        Matcher hex = HEX.matcher(raw);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("&x");
            for (char c : hex.group(1).toCharArray()) code.append('&').append(c);
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        Matcher tag = TAG.matcher(out.toString());
        StringBuilder expanded = new StringBuilder();
        while (tag.find()) {
            Character code = CODES.get(tag.group(2).toLowerCase(Locale.ROOT));
            // A closing tag ends the colour or style, which legacy text can only do by a reset.
            String replacement = code == null ? tag.group() : "&" + (tag.group(1).isEmpty() ? code : 'r');
            tag.appendReplacement(expanded, Matcher.quoteReplacement(replacement));
        }
        tag.appendTail(expanded);
        return expanded.toString();
    }
}
