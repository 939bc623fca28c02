/*
 * Answers whether a chunk exists in a region file by its header alone: the cached .lca header for
 * .lca files, the cached location table for .mca files, and the format's reader over the cached
 * file bytes for other registered formats.
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * Chunk presence from region headers.
 */
public final class AnvilRegionOccupancyCache {
    private AnvilRegionOccupancyCache() {
    }

    /** True when the region file holds chunk (cx, cz); read failures surface as UncheckedIOException. */
    public static boolean isOccupied(Path regionFile, int cx, int cz) {
        int rx = cx & 31;
        int rz = cz & 31;
        String name = regionFile.getFileName().toString();
        try {
            if (name.endsWith(".lca")) return LcaRegionReader.isChunkGeneratedInFile(regionFile, rx, rz);
            if (name.endsWith(".mca")) {
                byte[] table = AnvilRegionHeaderCache.locations(regionFile);
                return table != null && LcaSectionCodec.readIntBE(table, (rx + (rz << 5)) << 2) != 0;
            }
            RegionFileReader reader = RegionFormatRegistry.getReader(name.substring(name.lastIndexOf('.')));
            byte[] bytes = reader == null ? null : AnvilRegionByteCache.read(regionFile);
            return bytes != null && reader.isChunkGenerated(bytes, rx, rz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
