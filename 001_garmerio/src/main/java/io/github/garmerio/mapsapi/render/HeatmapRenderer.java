/*
 * Draws a Heatmap2D onto a canvas, one pixel per cell, scaled to the canvas when the sizes differ.
 * Empty cells (at or below the minimum) are transparent; the others run from blue through green
 * and yellow to red as the value rises.
 */
package io.github.garmerio.mapsapi.render;

import io.github.garmerio.mapsapi.image.ImageMapCanvas;
import io.github.garmerio.mapsapi.model.Heatmap2D;

public final class HeatmapRenderer {
    public static final HeatmapRenderer INSTANCE = new HeatmapRenderer();

    private HeatmapRenderer() {
    }

    public void render(ImageMapCanvas canvas, Heatmap2D model) {
        for (int py = 0; py < canvas.height(); py++) {
            int z = (int) ((long) py * model.height() / canvas.height());
            for (int px = 0; px < canvas.width(); px++) {
                int x = (int) ((long) px * model.width() / canvas.width());
                double raw = model.values()[z * model.width() + x];
                canvas.setPixel(px, py, raw <= model.min() ? 0 : color(model.normalized(x, z)));
            }
        }
    }

    /** Opaque colour for t in [0, 1]: hue from 240 (blue) down to 0 (red). */
    static int color(double t) {
        float hue = (float) ((1.0 - t) * 240.0 / 360.0);
        return 0xFF000000 | (java.awt.Color.HSBtoRGB(hue, 1f, 1f) & 0xFFFFFF);
    }
}
