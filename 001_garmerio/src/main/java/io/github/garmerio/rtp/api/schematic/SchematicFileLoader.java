/*
 * Reads Sponge schematic files (.schem, gzip-compressed NBT; version 2 with the schematic as the
 * root, version 3 with it under "Schematic" and its blocks under "Blocks") into LoadedSchematic:
 * size, palette in index order, one palette index per block (varints, x fastest, then z, then y)
 * and the offset. Loads run off the caller's thread and are cached per file until clearCache;
 * messages go to the server accessor's log when one is installed.
 */
package io.github.garmerio.rtp.api.schematic;

import io.github.garmerio.anvil.Nbt;
import io.github.garmerio.server.api.ServerAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;

/**
 * Hands out one shared future per absolute file path, so concurrent and repeated loads of the same
 * file share a single background read. The read runs on the common fork-join pool through
 * supplyAsync, and a failed future is evicted from the cache so a later call retries. Both
 * logIfPossible overloads let callers log without knowing whether a server is running.
 */
final class SchematicFileLoader {
    private static final Map<Path, CompletableFuture<LoadedSchematic>> CACHE = new ConcurrentHashMap<>();

    private SchematicFileLoader() {
    }

    static void clearCache() {
        CACHE.clear();
    }

    static boolean supports(SchematicSource source) {
        // Accepts only names ending in ".schem" in any case, and only when the path is an existing
        // regular file.
        return source != null && source.path() != null
                && source.path().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".schem")
                && Files.isRegularFile(source.path());
    }

    static CompletableFuture<LoadedSchematic> load(SchematicSource source, Supplier<? extends ServerAccessor> accessor) {
        if (!supports(source)) {
            return CompletableFuture.failedFuture(new IOException("not a readable .schem file: " + (source == null ? null : source.path())));
        }
        // Keying on the absolute path makes relative and absolute spellings of one file share a
        // cache entry.
        CompletableFuture<LoadedSchematic> loaded = CACHE.computeIfAbsent(source.path().toAbsolutePath(),
                path -> CompletableFuture.supplyAsync(() -> read(source)));
        // Each call attaches its own handler, so a failed load is logged once for every caller
        // that received that future.
        loaded.whenComplete((schematic, error) -> {
            if (error != null) {
                // The two-argument remove evicts only if the entry is still this future, so a
                // newer load started after the failure stays cached.
                CACHE.remove(source.path().toAbsolutePath(), loaded);
                logIfPossible(Level.WARNING, "schematic " + source.path() + " not loaded", error, accessor);
            }
        });
        return loaded;
    }

    /**
     * Does nothing when the supplier is null or supplies no server.
     */
    static void logIfPossible(Level level, String message, Supplier<? extends ServerAccessor> accessor) {
        ServerAccessor server = accessor == null ? null : accessor.get();
        if (server != null) server.log(level, message);
    }

    static void logIfPossible(Level level, String message, Throwable error, Supplier<? extends ServerAccessor> accessor) {
        ServerAccessor server = accessor == null ? null : accessor.get();
        if (server != null) server.log(level, message, error);
    }

    private static LoadedSchematic read(SchematicSource source) {
        Map<String, Object> root;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(source.path()))) {
            root = Nbt.readRootCompound(in.readAllBytes());
        } catch (IOException e) {
            // Wrapping as unchecked lets the exception escape the supplier and fail the future.
            throw new java.io.UncheckedIOException(e);
        }
        Map<?, ?> schematic = root.get("Schematic") instanceof Map<?, ?> inner ? inner : root;
        Map<?, ?> blocks = schematic.get("Blocks") instanceof Map<?, ?> v3 ? v3 : schematic;
        // The size fields are stored as signed shorts; masking reads them unsigned, so a stored -1
        // becomes 65535.
        int width = ((Number) schematic.get("Width")).intValue() & 0xFFFF;
        int height = ((Number) schematic.get("Height")).intValue() & 0xFFFF;
        int length = ((Number) schematic.get("Length")).intValue() & 0xFFFF;
        Map<?, ?> paletteMap = (Map<?, ?>) blocks.get("Palette");
        String[] palette = new String[paletteMap.size()];
        paletteMap.forEach((state, index) -> palette[((Number) index).intValue()] = state.toString());
        // Version 2 keeps the block bytes under "BlockData" in the root, version 3 keeps them
        // under "Data" inside "Blocks".
        byte[] data = (byte[]) blocks.get(blocks == schematic ? "BlockData" : "Data");
        int[] indices = new int[width * height * length];
        // Each entry is a varint of 7-bit groups, low group first. For example, the bytes 0x81
        // 0x01 give 1 | (1 << 7) = 129.
        for (int i = 0, at = 0; i < indices.length; i++) {
            int value = 0;
            int shift = 0;
            byte b;
            do {
                b = data[at++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            indices[i] = value;
        }
        // A missing offset, or one without three elements, defaults to 0, 0, 0.
        int[] offset = schematic.get("Offset") instanceof int[] o && o.length == 3 ? o : new int[3];
        List<String> paletteList = Collections.unmodifiableList(new ArrayList<>(List.of(palette)));
        return new LoadedSchematic() {
            @Override public SchematicSource source() { return source; }
            @Override public int width() { return width; }
            @Override public int height() { return height; }
            @Override public int length() { return length; }
            @Override public List<String> palette() { return paletteList; }
            @Override public int paletteIndexAt(int x, int y, int z) {
                // Out-of-range coordinates return -1 instead of throwing.
                if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length) return -1;
                // With width 4 and length 3, the block (x=1, y=2, z=1) sits at (2*3+1)*4+1 = 29.
                return indices[(y * length + z) * width + x];
            }
            @Override public int offsetX() { return offset[0]; }
            @Override public int offsetY() { return offset[1]; }
            @Override public int offsetZ() { return offset[2]; }
        };
    }
}
