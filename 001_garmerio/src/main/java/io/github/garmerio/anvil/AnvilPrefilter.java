/*
 * Reads chunk columns straight from a world's region files, off the server thread, so spots can be
 * judged before a chunk is loaded. The region file of a chunk is the .lca file when present, else
 * the first existing file of a registered format, else the .mca path. Decoding problems are
 * counted in AnvilPrefilterMetrics and give no result instead of an error.
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Disk probes of chunk columns.
 */
public final class AnvilPrefilter {
    /** Two daemon threads, so disk reads never hold the server back and never block shutdown. */
    static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "rtp-anvil-prefilter");
        t.setDaemon(true);
        return t;
    });

    private AnvilPrefilter() {
    }

    /** The region file holding chunk (cx, cz) of the dimension, or null without a world folder. */
    public static Path regionFileFor(Path worldFolder, String dimensionSubpath, int cx, int cz) {
        if (worldFolder == null) return null;
        Path dir = RegionFileResolver.regionDirectoryFor(worldFolder, dimensionSubpath);
        String stem = "r." + (cx >> 5) + "." + (cz >> 5);
        Path lca = dir.resolve(stem + ".lca");
        if (Files.exists(lca)) return lca;
        LinearRegionReader.registerIfAvailable();
        for (String ext : RegionFormatRegistry.getRegisteredExtensions()) {
            Path p = dir.resolve(stem + ext);
            if (!".mca".equals(ext) && Files.exists(p)) return p;
        }
        return dir.resolve(stem + ".mca");
    }

    /**
     * Reads the column of chunk (cx, cz) limited to [minY, maxY]; completes with null when the
     * region or chunk is missing, not fully generated or unreadable.
     */
    public static CompletableFuture<ColumnProbe> probeColumnAsync(Path worldFolder, String dimensionSubpath,
                                                                  int cx, int cz, int minY, int maxY) {
        return CompletableFuture.supplyAsync(() -> {
            Path file = regionFileFor(worldFolder, dimensionSubpath, cx, cz);
            if (file == null || !Files.exists(file)) return null;
            try {
                if (file.toString().endsWith(".lca")) {
                    return LcaRegionReader.readColumnProbeFromFile(file, cx, cz, minY, maxY);
                }
                AnvilChunkView view = readView(file, cx, cz);
                if (view == null) return null;
                int syMin = Math.floorDiv(minY, 16);
                int syMax = Math.floorDiv(maxY, 16);
                List<PaletteSection> sections = new ArrayList<>();
                for (PaletteSection s : view.sections()) if (s.sectionY() >= syMin && s.sectionY() <= syMax) sections.add(s);
                List<BiomePaletteSection> biomes = new ArrayList<>();
                for (BiomePaletteSection b : view.biomeSections()) if (b.sectionY() >= syMin && b.sectionY() <= syMax) biomes.add(b);
                int topY = view.heightmap() == null || view.sections().isEmpty() ? Integer.MIN_VALUE
                        : AnvilReader.readHeightmapEntry(view.heightmap(), 8, 8, view.minHeight());
                return new ColumnProbe(minY, maxY, topY, List.copyOf(sections), List.copyOf(biomes));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, IO);
    }

    /**
     * The decoded view of chunk (cx, cz) from its region file, or null when the chunk is absent,
     * not fully generated or cannot be decoded (the reason is counted in AnvilPrefilterMetrics).
     */
    static AnvilChunkView readView(Path file, int cx, int cz) throws IOException {
        int rx = cx & 31;
        int rz = cz & 31;
        try {
            if (file.toString().endsWith(".lca")) {
                return LcaRegionReader.readChunkViewFromFile(file, rx, rz);
            }
            String name = file.getFileName().toString();
            RegionFileReader reader = RegionFormatRegistry.getReader(name.substring(name.lastIndexOf('.')));
            byte[] bytes = reader == null ? null : AnvilRegionByteCache.read(file);
            if (bytes == null || !reader.isChunkGenerated(bytes, rx, rz)) return null;
            AnvilReader.ChunkEntry entry = reader.readChunk(bytes, rx, rz);
            if (entry == null || AnvilReader.isIncompleteChunk(entry.root)) return null;
            return AnvilReader.toView(entry.root);
        } catch (UnsupportedAnvilFormatException e) {
            AnvilPrefilterMetrics.recordUnsupportedCompression(file, cx, cz, e.getMessage());
            return null;
        } catch (CorruptRegionEntryException e) {
            AnvilPrefilterMetrics.recordUnparseableSection(file, cx, cz, e.getMessage());
            return null;
        }
    }
}
