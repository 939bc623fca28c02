/*
 * Reads chunk views from region files for one world and keeps them until the world takes them,
 * so a chunk judged from disk can be served without loading it. Each probe also gives a verdict
 * on the surface block at the chunk centre: REJECT when it is in the unsafe set, ACCEPT when it is
 * not, UNKNOWN without a view, heightmap or block. Verdicts are counted in AnvilPrefilterMetrics.
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Per-world store of chunk views published by disk probes, keyed by chunk key.
 */
public final class AnvilProbeSupport {
    /** A probe outcome; view is null when nothing could be read. */
    public record ProbeResult(AnvilChunkView view, Verdict verdict) {
    }

    private final ConcurrentHashMap<Long, AnvilChunkView> published = new ConcurrentHashMap<>();

    /**
     * Reads chunk (cx, cz) from disk, publishes its view under key and judges the surface block
     * against rawUnsafe, with both sides passed through normalizer.
     */
    public CompletableFuture<ProbeResult> probeAndPublish(Path worldFolder, String dimensionSubpath, int cx, int cz,
                                                          long key, Set<String> rawUnsafe,
                                                          Function<String, String> normalizer) {
        Path file = AnvilPrefilter.regionFileFor(worldFolder, dimensionSubpath, cx, cz);
        return CompletableFuture.supplyAsync(() -> {
            AnvilChunkView view;
            try {
                view = file == null || !Files.exists(file) ? null : AnvilPrefilter.readView(file, cx, cz);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Verdict verdict = judge(view, rawUnsafe, normalizer);
            AnvilPrefilterMetrics.record(verdict);
            if (view != null) published.put(key, view);
            return new ProbeResult(view, verdict);
        }, AnvilPrefilter.IO);
    }

    private static Verdict judge(AnvilChunkView view, Set<String> rawUnsafe, Function<String, String> normalizer) {
        if (view == null || view.heightmap() == null || view.sections().isEmpty()) return Verdict.UNKNOWN;
        int surfaceY = AnvilReader.readHeightmapEntry(view.heightmap(), 8, 8, view.minHeight()) - 1;
        String block = view.blockIdAt(8, surfaceY, 8);
        if (block == null) return Verdict.UNKNOWN;
        Set<String> unsafe = new HashSet<>();
        if (rawUnsafe != null) for (String s : rawUnsafe) unsafe.add(normalizer.apply(s));
        return unsafe.contains(normalizer.apply(block)) ? Verdict.REJECT : Verdict.ACCEPT;
    }

    /** Removes and returns the view published for key, or null. */
    public AnvilChunkView takeCached(long key) {
        return published.remove(key);
    }

    public void evict(long key) {
        published.remove(key);
    }

    public void clear() {
        published.clear();
    }
}
