/*
 * Keeps the whole bytes of a few recently read region files for the disk probes, which often ask
 * about several chunks of one region in a row. A cached copy is trusted without touching the file
 * for revalidateIntervalNanos; after that its modification time and size are checked again. The
 * interval comes from the "rtp.anvil.revalidateMillis" system property (default 1000 ms; 0 or
 * less turns trusting off, so every use re-checks the file).
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Small LRU cache of region file bytes.
 */
public final class AnvilRegionByteCache {
    private static final int CAPACITY = 8;

    private static final class Cached {
        final byte[] bytes;
        final long mtime;
        final long size;
        volatile long checkedNanos;

        Cached(byte[] bytes, long mtime, long size, long checkedNanos) {
            this.bytes = bytes;
            this.mtime = mtime;
            this.size = size;
            this.checkedNanos = checkedNanos;
        }
    }

    private static final Map<Path, Cached> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Path, Cached> eldest) {
            return size() > CAPACITY;
        }
    };

    private AnvilRegionByteCache() {
    }

    /** How long a checked entry is trusted without a file check, in nanoseconds. */
    public static long revalidateIntervalNanos() {
        return TimeUnit.MILLISECONDS.toNanos(Long.getLong("rtp.anvil.revalidateMillis", 1000L));
    }

    /** The file's bytes, or null when it does not exist. The array is shared: do not modify it. */
    static byte[] read(Path regionFile) throws IOException {
        long now = System.nanoTime();
        Cached e;
        synchronized (CACHE) {
            e = CACHE.get(regionFile);
        }
        long window = revalidateIntervalNanos();
        if (e != null && window > 0 && now - e.checkedNanos < window) return e.bytes;
        long mtime;
        long size;
        try {
            mtime = Files.getLastModifiedTime(regionFile).toMillis();
            size = Files.size(regionFile);
        } catch (NoSuchFileException ex) {
            synchronized (CACHE) {
                CACHE.remove(regionFile);
            }
            return null;
        }
        if (e != null && e.mtime == mtime && e.size == size) {
            e.checkedNanos = now;
            return e.bytes;
        }
        byte[] bytes = Files.readAllBytes(regionFile);
        synchronized (CACHE) {
            CACHE.put(regionFile, new Cached(bytes, mtime, size, now));
        }
        return bytes;
    }
}
