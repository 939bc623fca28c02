/* Stand-in for Bukkit's org.bukkit.FireworkEffect (host API for building and running the plug-in without a server). */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Only toString reads the stored fields here; Bukkit's getType, getColors, getFadeColors,
 * hasFlicker and hasTrail are absent.
 */
public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    private final List<Color> colors, fadeColors;
    private final boolean flicker, trail;

    private FireworkEffect(Builder b) {
        type = b.type;
        colors = List.copyOf(b.colors);
        fadeColors = List.copyOf(b.fades);
        flicker = b.flicker;
        trail = b.trail;
    }

    public static Builder builder() { return new Builder(); }

    @Override public String toString() {
        return type + colors.toString() + (fadeColors.isEmpty() ? "" : "->" + fadeColors) + (flicker ? " flicker" : "") + (trail ? " trail" : "");
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withColor(Color... c) { colors.addAll(List.of(c)); return this; }
        public Builder withFade(Color... c) { fades.addAll(List.of(c)); return this; }
        public Builder flicker(boolean f) { flicker = f; return this; }
        public Builder trail(boolean t) { trail = t; return this; }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(this);
        }
    }
}
