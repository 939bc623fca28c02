/*
 * Removes legacy colour and style codes from text: '&' or section-sign codes (0-9, a-f, k-o, r,
 * x) and the "&#RRGGBB" hex shorthand, leaving the plain words.
 */
package io.github.garmerio.rtp.common.text;

import java.util.regex.Pattern;

/** Legacy colour code stripper. */
public final class LegacyColorStrip {
    private static final Pattern CODES = Pattern.compile("[&\u00a7]#[0-9a-fA-F]{6}|[&\u00a7][0-9a-fk-orxA-FK-ORX]");

    private LegacyColorStrip() {
    }

    public static String strip(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }
}
