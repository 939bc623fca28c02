/*
 * Checks that landing records sorted into a 4 by 4 grid of bins are written both as a CSV and as a
 * PNG with one pixel per bin, with the pixel colour and transparency following each bin's count.
 */
package io.github.garmerio.rtp.common.visualization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.github.garmerio.rtp.common.mock.BitLandingBins;
import io.github.garmerio.rtp.common.mock.MockTeleportRecord;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BitHeatmapExportTest {
    @Test
    void landingsAreWrittenAsCsvAndAPngWithOnePixelPerBin(@TempDir Path dir) throws Exception {
        List<MockTeleportRecord> records = List.of(
                new MockTeleportRecord(UUID.randomUUID(), "world", 0, 64, 0, "default", 1, 5, 1L),
                new MockTeleportRecord(UUID.randomUUID(), "world", 0, 64, 0, "default", 2, 5, 2L),
                new MockTeleportRecord(UUID.randomUUID(), "world", 300, 70, 300, "default", 1, 5, 3L));
        // The 4, 4 arguments give the grid that the image size asserts. The two landings at 0,0
        // share a bin, and the one at 300,300 falls in another.
        BitLandingBins.Bins bins = BitLandingBins.bin(records, 4, 4);

        BitHeatmapExport.ExportedFiles files = BitHeatmapExport.export(dir, "default", records, bins);

        assertEquals(4, Files.readAllLines(files.csv()).size());
        BufferedImage image = ImageIO.read(files.png().toFile());
        assertEquals(4, image.getWidth());
        assertEquals(4, image.getHeight());
        // the cell with two landings is red, the one with one landing another opaque colour, empty cells transparent
        assertEquals(0xFFFF0000, image.getRGB(0, 0));
        assertNotEquals(0xFFFF0000, image.getRGB(3, 3));
        // Shifting right by 24 keeps only the alpha byte: 0xFF here means opaque, and 0 at 1,1
        // means an empty bin is transparent.
        assertEquals(0xFF, image.getRGB(3, 3) >>> 24);
        assertEquals(0, image.getRGB(1, 1) >>> 24);
    }
}
