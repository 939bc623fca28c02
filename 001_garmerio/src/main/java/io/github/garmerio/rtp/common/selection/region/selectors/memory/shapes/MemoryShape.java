/*
 * The area a region picks landings in, around a centre block column, between an inner radius
 * (centerRadius) and an outer one (radius). Distances are written in chunks unless they carry a
 * unit ("100b"). select draws a column uniformly over that area, avoiding chunks the shape
 * remembers as having no safe spot. For scanning, the chunks of the bounding square are numbered
 * 0 .. getRange()-1 row by row; chunkAt gives the centre column of a numbered chunk that has a
 * column in the shape. The memory of bad chunks is read from disk once (getLoadFuture completes then).
 */
package io.github.garmerio.rtp.common.selection.region.selectors.memory.shapes;

import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.common.selection.region.util.DistanceParser;
import io.github.garmerio.rtp.common.selection.region.util.SpatialUnit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public abstract class MemoryShape<E extends Enum<E>> {
    /** Tries to find a column outside the remembered bad chunks before taking any column. */
    private static final int MEMORY_TRIES = 16;

    protected final EnumMap<E, Object> data;
    protected final int radius;
    protected final int centerRadius;
    protected final int centerX;
    protected final int centerZ;
    private final Set<Long> badChunks = ConcurrentHashMap.newKeySet();
    private final CompletableFuture<Void> loadFuture = new CompletableFuture<>();

    /** Reads the settings named by {@code keys} from {@code settings}; radii in blocks. */
    protected MemoryShape(Class<E> keys, Map<String, Object> settings, E radiusKey, E centerRadiusKey, E centerXKey, E centerZKey) {
        data = new EnumMap<>(keys);
        for (E key : keys.getEnumConstants()) {
            Object value = settings.get(key.name());
            if (value != null) data.put(key, value);
        }
        radius = Math.max(1, blocks(data.get(radiusKey), SpatialUnit.CHUNK, 128 * 16));
        centerRadius = Math.clamp(blocks(data.get(centerRadiusKey), SpatialUnit.CHUNK, 0), 0, radius - 1);
        centerX = blocks(data.get(centerXKey), SpatialUnit.BLOCK, 0);
        centerZ = blocks(data.get(centerZKey), SpatialUnit.BLOCK, 0);
    }

    /** The shape named in the settings ("circle" or "square"); circle when unnamed or unknown. */
    public static MemoryShape<ShapeKeys> of(Map<String, Object> settings) {
        Object name = settings.get(ShapeKeys.name.name());
        if (name != null && "square".equals(String.valueOf(name).trim().toLowerCase(Locale.ROOT))) {
            return new SquareShape(settings);
        }
        return new CircleShape(settings);
    }

    static int blocks(Object value, SpatialUnit bareUnit, int def) {
        DistanceParser.ParsedDistance parsed = value == null ? null : DistanceParser.parse(String.valueOf(value), bareUnit);
        return parsed == null ? def : (int) Math.round(parsed.toBlocks());
    }

    public abstract String name();

    /** One offset (dx, dz) from the centre, uniform over the shape's area. */
    protected abstract int[] sampleOffset(Random random);

    /** Whether the offset (dx, dz) from the centre lies in the shape. */
    public abstract boolean contains(int dx, int dz);

    /** A column in the shape, outside the remembered bad chunks when one is found in a few tries. */
    public RTPCoords select(Random random) {
        RTPCoords coords = null;
        for (int i = 0; i < MEMORY_TRIES; i++) {
            int[] d = sampleOffset(random);
            coords = new RTPCoords(centerX + d[0], centerZ + d[1]);
            if (!badChunks.contains(coords.getChunkKey())) return coords;
        }
        return coords;
    }

    private int halfSide() {
        return Math.floorDiv(radius + 15, 16) + 1;
    }

    /** Number of chunks in the bounding square, the index range of a scan. */
    public long getRange() {
        long side = 2L * halfSide() + 1;
        return side * side;
    }

    /** Centre column of the chunk numbered {@code index}, or null when no column of that chunk is in the shape. */
    public RTPCoords chunkAt(long index) {
        int half = halfSide();
        int side = 2 * half + 1;
        int x0 = ((centerX >> 4) + (int) (index % side) - half) << 4;
        int z0 = ((centerZ >> 4) + (int) (index / side) - half) << 4;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                if (contains(x0 + dx - centerX, z0 + dz - centerZ)) return new RTPCoords(x0 + 8, z0 + 8);
            }
        }
        return null;
    }

    public void markBad(long chunkKey) {
        badChunks.add(chunkKey);
    }

    public Collection<Long> badChunks() {
        return badChunks;
    }

    /** Completes once the remembered bad chunks were read (or there was nothing to read). */
    public CompletableFuture<Void> getLoadFuture() {
        return loadFuture;
    }

    /** Reads the bad chunk keys from the lines after the first of {@code file}, if it exists. */
    public void loadMemory(Path file) {
        try {
            if (file != null && Files.isRegularFile(file)) {
                List<String> lines = Files.readAllLines(file);
                for (int i = 1; i < lines.size(); i++) {
                    String line = lines.get(i).trim();
                    if (!line.isEmpty()) badChunks.add(Long.parseLong(line));
                }
            }
            loadFuture.complete(null);
        } catch (IOException | NumberFormatException e) {
            loadFuture.completeExceptionally(e);
        }
    }

    /** Settings that decide which columns the shape covers, for telling saved scans apart. */
    public String describe() {
        return name() + ":" + radius + ":" + centerRadius + ":" + centerX + ":" + centerZ;
    }
}
