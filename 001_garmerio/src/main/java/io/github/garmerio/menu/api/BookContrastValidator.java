/*
 * Measures and enforces text-colour readability for written-book menus, using the legacy colour
 * table and the WCAG luminance and ratio formulas. Two rewriters replace risky legacy codes: page
 * text gets darker codes and hover text gets brighter ones. Two audits walk every page, line and
 * fragment of a MenuDescriptor or a BookMenuSpec. They check text against the parchment rules and
 * non-empty hover against the tooltip rules, through one shared scanner that collects readable
 * violation messages. The class is static-only and holds no mutable state.
 */
package io.github.garmerio.menu.api;

import io.github.garmerio.server.api.BookMenuSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Authoritative parchment-contrast rules for written-book menu text and hover tooltips.
 *
 * <p>The written-book parchment background is {@code #F4E8C1}. WCAG contrast uses
 * relative luminance: {@code L = 0.2126*R + 0.7152*G + 0.0722*B} with sRGB gamma expansion.</p>
 *
 * <p>Hover tooltips render on a dark panel ({@code #100010}); dark codes there are
 * sanitized to bright equivalents.</p>
 */
public final class BookContrastValidator {

    /** Minecraft written-book parchment background {@code #F4E8C1}. */
    public static final int PARCHMENT_BG_RGB = 0xF4E8C1;

    /** Minecraft hover tooltip panel fill {@code #100010}. */
    public static final int HOVER_TOOLTIP_BG_RGB = 0x100010;

    /** Minimum WCAG contrast for real interactive book text (parchment background). */
    public static final double MIN_PARCHMENT_CONTRAST_RATIO = 2.2;

    /** Strict WCAG AA reference (audits use {@link #MIN_PARCHMENT_CONTRAST_RATIO}). */
    public static final double WCAG_AA_PARCHMENT_CONTRAST_RATIO = 4.5;

    /** Minimum contrast on the dark hover tooltip background. */
    public static final double MIN_HOVER_CONTRAST_RATIO = 3.0;

    /**
     * Legacy color codes that must never appear inside displayed book page text.
     */
    public static final Set<Character> FORBIDDEN_PARCHMENT_CODES =
            Set.of('e', '6', 'f', 'a', 'b', 'd', '7', '9', 'c');

    /** Dark vanilla color codes that must never appear inside dark hover tooltip text. */
    public static final Set<Character> FORBIDDEN_HOVER_CODES = Set.of('0', '1', '8', '4');

    /**
     * Lookup table shared by the ratio methods and the audit scanner. Keys are lower-case, so
     * every caller lower-cases the code before the lookup, and any other character counts as
     * unknown.
     */
    public static final Map<Character, Integer> LEGACY_COLOR_RGB = Map.ofEntries(
            Map.entry('0', 0x000000),
            Map.entry('1', 0x0000AA),
            Map.entry('2', 0x00AA00),
            Map.entry('3', 0x00AAAA),
            Map.entry('4', 0xAA0000),
            Map.entry('5', 0xAA00AA),
            Map.entry('6', 0xFFAA00),
            Map.entry('7', 0xAAAAAA),
            Map.entry('8', 0x555555),
            Map.entry('9', 0x5555FF),
            Map.entry('a', 0x55FF55),
            Map.entry('b', 0x55FFFF),
            Map.entry('c', 0xFF5555),
            Map.entry('d', 0xFF55FF),
            Map.entry('e', 0xFFFF55),
            Map.entry('f', 0xFFFFFF));

    private BookContrastValidator() {
    }

    /** WCAG 2.x relative luminance for opaque RGB {@code 0xRRGGBB}. */
    public static double relativeLuminance(int rgb) {
        // Unpacks the 8-bit channels from bits 23-16, 15-8 and 7-0; any byte above bit 23 is
        // masked away.
        double r = ((rgb >> 16) & 0xFF) / 255.0;
        double g = ((rgb >> 8) & 0xFF) / 255.0;
        double b = (rgb & 0xFF) / 255.0;
        // Gamma expansion: channels at or below 0.03928 are scaled linearly and the rest follow
        // the power curve. For parchment 0xF4E8C1 this gives about 0.905, 0.807 and 0.533.
        double rLin = r <= 0.03928 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        double gLin = g <= 0.03928 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        double bLin = b <= 0.03928 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        // The weighted sum runs from 0 for black to 1 for white; parchment comes out near 0.808.
        return 0.2126 * rLin + 0.7152 * gLin + 0.0722 * bLin;
    }

    /** WCAG contrast ratio between two opaque RGB colors. */
    public static double contrastRatioRgb(int rgbA, int rgbB) {
        // Argument order does not matter, because the ratio always divides the larger luminance by
        // the smaller.
        return contrastRatioLuminance(relativeLuminance(rgbA), relativeLuminance(rgbB));
    }

    /** WCAG contrast ratio from two relative luminances. */
    public static double contrastRatioLuminance(double lumA, double lumB) {
        double max = Math.max(lumA, lumB);
        double min = Math.min(lumA, lumB);
        // The 0.05 offset keeps the ratio finite for black and bounds it to 1..21. Example:
        // parchment (0.808) against white (1.0) gives 1.05/0.858 ≈ 1.22, and against black gives
        // 0.858/0.05 ≈ 17.2.
        return (max + 0.05) / (min + 0.05);
    }

    /** Contrast ratio of a legacy {@code &code} color on the book parchment background. */
    public static double parchmentContrastRatio(char legacyCode) {
        // Upper-case codes are accepted by lower-casing first. Anything outside the table, such as
        // the formatting code 'l', throws rather than returning a ratio.
        Integer rgb = LEGACY_COLOR_RGB.get(Character.toLowerCase(legacyCode));
        if (rgb == null) {
            throw new IllegalArgumentException("Unknown legacy color code: " + legacyCode);
        }
        return contrastRatioRgb(PARCHMENT_BG_RGB, rgb);
    }

    /** Contrast ratio of a legacy {@code &code} color on the hover tooltip background. */
    public static double hoverContrastRatio(char legacyCode) {
        Integer rgb = LEGACY_COLOR_RGB.get(Character.toLowerCase(legacyCode));
        if (rgb == null) {
            throw new IllegalArgumentException("Unknown legacy color code: " + legacyCode);
        }
        return contrastRatioRgb(HOVER_TOOLTIP_BG_RGB, rgb);
    }

    /**
     * Map unreadable parchment color codes to readable equivalents in a full page string.
     * Applies to {@code &} and {@code §} marker forms. Visible text must stay on dark ink.
     */
    public static String sanitizeForParchmentPage(@Nullable String pageText) {
        // Null becomes an empty string, so book fragments built from this always get non-null
        // text. The hover sanitizer below returns null as given instead.
        if (pageText == null || pageText.isEmpty()) {
            return pageText == null ? "" : pageText;
        }
        char[] chars = pageText.toCharArray();
        // The loop stops one short of the end so the lookahead at i + 1 stays in range; a marker
        // as the last character is left alone.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] != '&' && chars[i] != '\u00A7') {
                continue;
            }
            // Only the code after a marker is rewritten; the marker keeps its own form, so both
            // '&' and '§' text survive. Matching ignores case, so '&E' is rewritten too.
            char code = Character.toLowerCase(chars[i + 1]);
            char mapped = switch (code) {
                // Light colours fold onto a dark code: '&eHi' becomes '&4Hi' and '&f' becomes
                // '&8'. The codes '0' to '5' and '8', formatting codes and ordinary characters
                // pass through unchanged.
                case 'e', '6', 'c' -> '4'; // dark_red
                case 'f', '7' -> '8'; // dark_gray
                case 'a' -> '2'; // dark_green
                case 'b', '9' -> '1'; // dark_blue
                case 'd' -> '5'; // dark_purple
                default -> chars[i + 1];
            };
            chars[i + 1] = mapped;
            // Skips the code just handled, so a code character is never read as a new marker. In
            // '&&e' the second '&' is taken as the code, and the 'e' is left as is.
            i++;
        }
        return new String(chars);
    }

    /**
     * Map dark vanilla color codes in tooltip text to readable equivalents on the dark
     * hover tooltip background.
     */
    public static @Nullable String sanitizeForDarkHoverTooltip(@Nullable String hoverText) {
        // Unlike the parchment variant, null and empty input are returned unchanged.
        if (hoverText == null || hoverText.isEmpty()) {
            return hoverText;
        }
        char[] chars = hoverText.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] != '&' && chars[i] != '\u00A7') {
                continue;
            }
            char code = Character.toLowerCase(chars[i + 1]);
            char mapped = switch (code) {
                // Dark codes become bright ones, for example '&8' to '&7' and '&1' to '&b'. '3',
                // '5' and '2' are brightened too, although they are outside FORBIDDEN_HOVER_CODES.
                case '0' -> '7'; // black -> gray
                case '1' -> 'b'; // dark_blue -> aqua
                case '3' -> 'b'; // dark_aqua -> aqua
                case '8' -> '7'; // dark_gray -> gray
                case '4' -> 'c'; // dark_red -> red
                case '5' -> 'd'; // dark_purple -> light_purple
                case '2' -> 'a'; // dark_green -> green
                default -> chars[i + 1];
            };
            chars[i + 1] = mapped;
            // Same two-character step as the parchment rewrite, so a code character is never taken
            // as a marker.
            i++;
        }
        return new String(chars);
    }

    /** Audit a descriptor for contrast violations (returns empty list when clean). */
    public static List<String> auditMenuDescriptor(MenuDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        List<String> violations = new ArrayList<>();
        List<MenuDescriptor.Page> pages = descriptor.pages();
        for (int p = 0; p < pages.size(); p++) {
            List<MenuDescriptor.Line> lines = pages.get(p).lines();
            for (int l = 0; l < lines.size(); l++) {
                List<MenuDescriptor.Fragment> fragments = lines.get(l).fragments();
                for (int f = 0; f < fragments.size(); f++) {
                    MenuDescriptor.Fragment frag = fragments.get(f);
                    // Locations use zero-based indexes, such as page[0].line[2].fragment[1].text,
                    // so each message points at one exact fragment.
                    String loc = "page[" + p + "].line[" + l + "].fragment[" + f + "]";
                    auditSurfaceString(frag.text(), true, loc + ".text", violations);
                    // Text is always checked against parchment, while hover is optional and is
                    // checked against the dark tooltip only when non-empty.
                    if (frag.hover() != null && !frag.hover().isEmpty()) {
                        auditSurfaceString(frag.hover(), false, loc + ".hover", violations);
                    }
                }
            }
        }
        // Returns an unmodifiable copy; an empty list means no fragment broke a rule.
        return List.copyOf(violations);
    }

    /** Audit a {@link BookMenuSpec} (same rules as descriptor). */
    public static List<String> auditBookMenuSpec(BookMenuSpec spec) {
        Objects.requireNonNull(spec, "spec");
        List<String> violations = new ArrayList<>();
        // Mirrors auditMenuDescriptor over the BookMenuSpec types, so both forms report identical
        // location strings and messages.
        List<BookMenuSpec.Page> pages = spec.pages();
        for (int p = 0; p < pages.size(); p++) {
            List<BookMenuSpec.Line> lines = pages.get(p).lines();
            for (int l = 0; l < lines.size(); l++) {
                List<BookMenuSpec.Fragment> fragments = lines.get(l).fragments();
                for (int f = 0; f < fragments.size(); f++) {
                    BookMenuSpec.Fragment frag = fragments.get(f);
                    String loc = "page[" + p + "].line[" + l + "].fragment[" + f + "]";
                    auditSurfaceString(frag.text(), true, loc + ".text", violations);
                    if (frag.hover() != null && !frag.hover().isEmpty()) {
                        auditSurfaceString(frag.hover(), false, loc + ".hover", violations);
                    }
                }
            }
        }
        return List.copyOf(violations);
    }

    /**
     * Scans one string for marker-plus-code pairs and appends one message per offending pair to
     * the shared list. Several bad codes in one fragment give several entries; null or empty text
     * gives none.
     */
    private static void auditSurfaceString(
            String text,
            boolean parchmentSurface,
            String location,
            List<String> violations
    ) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int i = 0;
        // Stops before the last character, so a trailing marker with no code is ignored.
        while (i < text.length() - 1) {
            char marker = text.charAt(i);
            if (marker != '&' && marker != '\u00A7') {
                i++;
                continue;
            }
            char code = Character.toLowerCase(text.charAt(i + 1));
            Integer rgb = LEGACY_COLOR_RGB.get(code);
            // Formatting or unknown codes advance by one character only, so the character after
            // the marker is re-read and may itself start a pair.
            if (rgb == null) {
                i++;
                continue;
            }
            if (parchmentSurface) {
                double ratio = contrastRatioRgb(PARCHMENT_BG_RGB, rgb);
                // A code fails if it is in the forbidden set or falls below 2.2:1. White 'f' gives
                // about 1.22:1 and fails both tests. Dark gray '8' (0x555555, luminance about
                // 0.091) gives about 6.1:1 and passes.
                if (FORBIDDEN_PARCHMENT_CODES.contains(code) || ratio < MIN_PARCHMENT_CONTRAST_RATIO) {
                    violations.add(String.format(
                            Locale.ROOT,
                            "%s uses low-contrast parchment code '&%c' (contrast %.2f:1 < %.1f:1 on #F4E8C1) in: %s",
                            location,
                            code,
                            ratio,
                            MIN_PARCHMENT_CONTRAST_RATIO,
                            text));
                }
            } else {
                double ratio = contrastRatioRgb(HOVER_TOOLTIP_BG_RGB, rgb);
                // The tooltip background has a luminance of about 0.0015. Against it, dark gray
                // '8' reaches only about 2.7:1, so it would fail the 3.0 threshold even without
                // its forbidden entry.
                if (FORBIDDEN_HOVER_CODES.contains(code) || ratio < MIN_HOVER_CONTRAST_RATIO) {
                    violations.add(String.format(
                            Locale.ROOT,
                            "%s uses dark code '&%c' inside dark hover tooltip "
                                    + "(contrast %.2f:1 < %.1f:1 on #100010) in: %s",
                            location,
                            code,
                            ratio,
                            MIN_HOVER_CONTRAST_RATIO,
                            text));
                }
            }
            // After a colour pair has been checked, the scan jumps past both characters.
            i += 2;
        }
    }
}
