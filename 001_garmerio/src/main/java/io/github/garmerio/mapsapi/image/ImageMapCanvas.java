/*
 * A width x height ARGB pixel canvas drawn in memory. Pixels set with setPixel reach the image
 * only at commit, so a half-drawn frame is never written; writeToFile encodes the committed image
 * with javax.imageio in the given format ("png").
 */
package io.github.garmerio.mapsapi.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public final class ImageMapCanvas {
    private final int width;
    private final int height;
    private final int[] pending;
    private final BufferedImage image;

    public ImageMapCanvas(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("canvas size must be positive");
        this.width = width;
        this.height = height;
        this.pending = new int[width * height];
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void setPixel(int x, int y, int argb) {
        pending[y * width + x] = argb;
    }

    /** Copies the drawn pixels into the image. */
    public synchronized void commit() {
        image.setRGB(0, 0, width, height, pending, 0, width);
    }

    /** Writes the committed image; the parent folders are made when missing. */
    public synchronized void writeToFile(File file, String format) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("unable to create " + parent);
        }
        if (!ImageIO.write(image, format, file)) throw new IOException("no image writer for " + format);
    }
}
