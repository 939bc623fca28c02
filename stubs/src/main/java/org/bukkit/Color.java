/* Stand-in for Bukkit's org.bukkit.Color (host API for building and running the plug-in without a server). */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF), BLACK = fromRGB(0), RED = fromRGB(0xFF0000), GREEN = fromRGB(0x008000),
            BLUE = fromRGB(0x0000FF), YELLOW = fromRGB(0xFFFF00), AQUA = fromRGB(0x00FFFF), FUCHSIA = fromRGB(0xFF00FF),
            PURPLE = fromRGB(0x800080), ORANGE = fromRGB(0xFFA500), LIME = fromRGB(0x00FF00), GRAY = fromRGB(0x808080);

    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    /**
     * Prints #RRGGBB here, while Bukkit's own Color prints a Color:[...] form instead.
     */
    @Override public String toString() { return String.format("#%06X", rgb); }
}
