/*
 * Escapes text for the hand-built JSON that BIT reports, results and catalogs render.
 */
package io.github.garmerio.bit;

/** JSON string escaping shared by the BIT renderers. */
public final class BitJson {
    private BitJson() {}

    /** Escapes quotes, backslashes and control characters; null renders as the empty string. */
    public static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
                }
            }
        }
        return out.toString();
    }
}
