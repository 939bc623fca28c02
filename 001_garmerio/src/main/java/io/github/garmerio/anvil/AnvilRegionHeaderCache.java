/*
 * Keeps the 4 KiB location table of recently read .mca files, so occupancy questions about many
 * chunks of one region read the file once. An entry is reused while the file's modification time
 * and size are unchanged; writers that replace a region call invalidate.
 */
package io.github.garmerio.anvil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of .mca location tables keyed by path.
 */
public final class AnvilRegionHeaderCache {
    private static final int CAPACITY = 256;

    private record Entry(byte[] locations, long mtime, long size) {}

    private static final ConcurrentHashMap<Path, Entry> CACHE = new ConcurrentHashMap<>();

    private AnvilRegionHeaderCache() {
    }

    public static void invalidate(Path regionFile) {
        if (regionFile != null) CACHE.remove(regionFile);
    }

    /**
     * The location table of the file (4096 bytes, zero-filled past a short file), or null when the
     * file does not exist.
     */
    static byte[] locations(Path regionFile) throws IOException {
        long mtime;
        long size;
        try {
            mtime = Files.getLastModifiedTime(regionFile).toMillis();
            size = Files.size(regionFile);
        } catch (NoSuchFileException e) {
            invalidate(regionFile);
            return null;
        }
        Entry e = CACHE.get(regionFile);
        if (e != null && e.mtime == mtime && e.size == size) return e.locations;
        byte[] table = new byte[4096];
        try (FileChannel ch = FileChannel.open(regionFile, StandardOpenOption.READ)) {
            ByteBuffer bb = ByteBuffer.wrap(table);
            while (bb.hasRemaining() && ch.read(bb, bb.position()) > 0) {
                // positional reads until the table is full or the file ends
            }
        }
        if (CACHE.size() >= CAPACITY) CACHE.clear();
        CACHE.put(regionFile, new Entry(table, mtime, size));
        return table;
    }
}
