/*
 * Samples biomes of a whole region file at one height: for each fully generated chunk, the biome
 * at the chunk's centre column (8, y, 8), keyed like the worlds' chunk keys (chunk x in the low
 * 32 bits, chunk z in the high 32 bits) and passed through the caller's canonicalizer.
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Region-wide biome reads for biome maps.
 */
public final class AnvilRegionSampler {
    private AnvilRegionSampler() {
    }

    /** Modification time of the file in milliseconds, or -1 when it is missing or unreadable. */
    public static long lastModifiedMillis(Path regionFile) {
        try {
            return regionFile == null ? -1L : Files.getLastModifiedTime(regionFile).toMillis();
        } catch (IOException e) {
            return -1L;
        }
    }

    /** Biomes of every chunk of region (rcx, rcz); I/O failures surface as UncheckedIOException. */
    public static Map<Long, String> readAllBiomes(Path regionFile, int rcx, int rcz, int y, Function<String, String> canon) {
        int[] all = new int[1024];
        for (int i = 0; i < 1024; i++) all[i] = i;
        try {
            return sampleBiomesOrThrow(regionFile, rcx, rcz, y, all, canon);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Biomes of the chunks at the given region-local indices (x | z << 5). */
    public static Map<Long, String> sampleBiomesOrThrow(Path regionFile, int rcx, int rcz, int y, int[] localIndices,
                                                        Function<String, String> canon) throws IOException {
        Map<Long, String> out = new LinkedHashMap<>();
        if (regionFile == null || !Files.exists(regionFile)) return out;
        for (int idx : localIndices) {
            int cx = (rcx << 5) + (idx & 31);
            int cz = (rcz << 5) + ((idx >>> 5) & 31);
            AnvilChunkView view = AnvilPrefilter.readView(regionFile, cx, cz);
            String biome = view == null ? null : view.getBiomeAt(8, y, 8);
            if (biome != null) out.put((cx & 0xFFFFFFFFL) | ((long) cz << 32), canon.apply(biome));
        }
        return out;
    }
}
