/*
 * A grid of values to draw as a heat map: width x height cells in row-major order (index
 * z * width + x) and the value range that maps onto the colour scale. The cell array is copied in.
 */
package io.github.garmerio.mapsapi.model;

public record Heatmap2D(int width, int height, double[] values, double min, double max) {
    public Heatmap2D {
        if (width <= 0 || height <= 0 || values == null || values.length != width * height) {
            throw new IllegalArgumentException("values must hold width * height cells");
        }
        values = values.clone();
    }

    /** The cell's value scaled into [0, 1] over min..max (0 when the range is empty). */
    public double normalized(int x, int z) {
        double span = max - min;
        if (!(span > 0)) return 0.0;
        return Math.clamp((values[z * width + x] - min) / span, 0.0, 1.0);
    }
}
