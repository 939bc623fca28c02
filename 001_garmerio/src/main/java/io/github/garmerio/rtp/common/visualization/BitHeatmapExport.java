/*
 * Writes one export of a region's teleport data. export checks its inputs, creates the directory
 * and derives one base name shared by two files. It then writes the records as CSV and renders the
 * bin grid as a PNG heatmap, returning both paths. The CSV is written first, so an exception while
 * rendering the PNG can leave a CSV on disk with no matching image. All members are static and
 * calls share no state.
 */
package io.github.garmerio.rtp.common.visualization;

import io.github.garmerio.mapsapi.image.ImageMapCanvas;
import io.github.garmerio.mapsapi.model.Heatmap2D;
import io.github.garmerio.mapsapi.render.HeatmapRenderer;
import io.github.garmerio.rtp.common.mock.BitLandingBins;
import io.github.garmerio.rtp.common.mock.MockTeleportRecord;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Persists the data behind a bit heatmap visualization: the teleport records as CSV and the
 * landing bins as a PNG heatmap.
 */
public final class BitHeatmapExport {
    private static final String CSV_HEADER = "world,x,y,z,region,attempts,durationMillis";
    /**
     * Anything other than ASCII letters, digits, dot, underscore or hyphen is replaced with an
     * underscore, so a region name cannot put a path separator into the file name; for example
     * "north/east" becomes "north_east".
     */
    private static final Pattern UNSAFE_REGION_CHARACTERS = Pattern.compile("[^A-Za-z0-9._-]");

    private BitHeatmapExport() {
    }

    public static ExportedFiles export(
            Path directory,
            String region,
            List<MockTeleportRecord> records,
            BitLandingBins.Bins bins
    ) throws IOException {
        Objects.requireNonNull(directory, "directory");
        Objects.requireNonNull(records, "records");
        Objects.requireNonNull(bins, "bins");
        Files.createDirectories(directory);

        String safeRegion = safeRegion(region);
        // The millisecond timestamp plus the first 8 characters of a random UUID keep two exports
        // of the same region from overwriting each other, even within one millisecond.
        String baseName = "teleport-heatmap-" + safeRegion + "-" + System.currentTimeMillis()
                + "-" + UUID.randomUUID().toString().substring(0, 8);
        Path csv = directory.resolve(baseName + ".csv");
        Path png = directory.resolve(baseName + ".png");

        writeCsv(csv, records);
        writePng(png, bins);
        return new ExportedFiles(csv, png);
    }

    private static void writeCsv(Path file, List<MockTeleportRecord> records) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            writer.write(CSV_HEADER);
            writer.newLine();
            for (MockTeleportRecord record : records) {
                // A null record throws after the header and all earlier rows are written;
                // try-with-resources still closes the partial file.
                Objects.requireNonNull(record, "record");
                writer.write(csv(record.world()));
                writer.write(',');
                writer.write(Integer.toString(record.x()));
                writer.write(',');
                writer.write(Integer.toString(record.y()));
                writer.write(',');
                writer.write(Integer.toString(record.z()));
                writer.write(',');
                writer.write(csv(record.region()));
                writer.write(',');
                writer.write(Long.toString(record.attempts()));
                writer.write(',');
                writer.write(Long.toString(record.durationMillis()));
                writer.newLine();
            }
        }
    }

    /**
     * A value is quoted only when it contains a comma, quote, CR or LF, or has a leading or
     * trailing space; inner quotes are doubled, so a,b becomes "a,b". Null is written as an empty
     * field.
     */
    private static String csv(String value) {
        String safe = value == null ? "" : value;
        if (safe.indexOf(',') < 0
                && safe.indexOf('"') < 0
                && safe.indexOf('\r') < 0
                && safe.indexOf('\n') < 0
                && !safe.startsWith(" ")
                && !safe.endsWith(" ")) {
            return safe;
        }
        return "\"" + safe.replace("\"", "\"\"") + "\"";
    }

    private static void writePng(Path file, BitLandingBins.Bins bins) throws IOException {
        // Starting at 0 means an empty or all-zero count array gives a maximum of 0, which the
        // call below raises to 1.0 so the heatmap range is never zero-width.
        long maxCount = 0L;
        for (long count : bins.counts()) {
            maxCount = Math.max(maxCount, count);
        }
        // The cell values come from values(), while the upper bound of the range comes from
        // counts().
        Heatmap2D model = new Heatmap2D(
                bins.width(),
                bins.height(),
                bins.values(),
                0.0,
                Math.max(1.0, maxCount)
        );
        ImageMapCanvas canvas = new ImageMapCanvas(bins.width(), bins.height());
        HeatmapRenderer.INSTANCE.render(canvas, model);
        canvas.commit();
        canvas.writeToFile(file.toFile(), "png");
    }

    private static String safeRegion(String region) {
        String safe = UNSAFE_REGION_CHARACTERS.matcher(Objects.requireNonNull(region, "region")).replaceAll("_");
        // Null throws, and an empty region name falls back to "region".
        return safe.isBlank() ? "region" : safe;
    }

    /**
     * Both paths are required, so callers can use either without a null check.
     */
    public record ExportedFiles(Path csv, Path png) {
        public ExportedFiles {
            Objects.requireNonNull(csv, "csv");
            Objects.requireNonNull(png, "png");
        }
    }
}
