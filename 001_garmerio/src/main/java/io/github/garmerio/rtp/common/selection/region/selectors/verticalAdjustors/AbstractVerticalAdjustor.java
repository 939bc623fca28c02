/*
 * Shared rules of the vertical adjustors. A spot is safe when the block under the feet is neither
 * air nor one of the unsafe blocks (advanced/blocks.yml: water, lava, fire, magma, cactus, ...)
 * and the feet and head blocks are air. Block names are compared upper-cased, without the
 * namespace and block states, so "minecraft:water[level=0]" matches "WATER". The settings are kept
 * by key in an EnumMap.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public abstract class AbstractVerticalAdjustor<E extends Enum<E>> implements VerticalAdjustor<E> {
    protected final EnumMap<E, Object> data;
    protected final Set<String> unsafeBlocks = new HashSet<>();

    protected AbstractVerticalAdjustor(Class<E> keys, Map<String, Object> settings, Collection<?> unsafe) {
        data = new EnumMap<>(keys);
        for (E key : keys.getEnumConstants()) {
            Object value = settings == null ? null : settings.get(key.name());
            if (value != null) data.put(key, value);
        }
        if (unsafe != null) for (Object block : unsafe) if (block != null) unsafeBlocks.add(normalize(String.valueOf(block)));
    }

    /** Steepest hill (degrees) a landing may sit on; negative when hills are not checked. */
    public abstract double maxHillAngle();

    /**
     * Whether the hill around the landing (block x and z, feet y) is steeper than maxHillAngle,
     * judged by TerrainShapeCheck over the 5 x 5 chunk square: from the world's column probes
     * where it offers one for the landing's chunk, else from that chunk and the resident ones
     * around it.
     */
    public CompletableFuture<Boolean> tooSteep(RTPWorld<?> world, RTPChunk<?> chunk, int x, int y, int z) {
        int cx = x >> 4, cz = z >> 4, minY = world.getMinHeight(), maxY = world.getMaxHeight() - 1;
        double tanMax = TerrainShapeCheck.tanOf(maxHillAngle());
        Function<TerrainShapeCheck.SquareReader, Boolean> judge =
                square -> TerrainShapeCheck.evaluate(square, x & 15, z & 15, y, tanMax, minY, maxY).reject(tanMax);
        return world.probeChunkColumn(cx, cz, minY, maxY).thenCompose(centre -> centre == null
                ? TerrainShapeCheck.residentSquare(world, cx, cz, new RTPChunk<?>[]{chunk}, 1).thenApply(grid -> judge.apply(TerrainShapeCheck.chunkSquare(grid)))
                // the neighbours' probes are read as the rule asks for them, off the caller's thread
                : CompletableFuture.supplyAsync(() -> judge.apply(TerrainShapeCheck.probeSquare(centre,
                        (dx, dz) -> world.probeChunkColumn(cx + dx, cz + dz, minY, maxY).join(), TerrainShapeCheck.SQUARE_CHUNKS / 2))));
    }

    /** Upper-cased block id without namespace and block states. */
    public static String normalize(String name) {
        String out = name.trim().toUpperCase(Locale.ROOT);
        int bracket = out.indexOf('[');
        if (bracket >= 0) out = out.substring(0, bracket);
        int colon = out.indexOf(':');
        return colon >= 0 ? out.substring(colon + 1) : out;
    }

    public boolean isUnsafe(String materialName) {
        return materialName == null || unsafeBlocks.contains(normalize(materialName));
    }

    /** Whether a player can stand with its feet at y: safe floor below, air at the feet and head. */
    public boolean isSafe(RTPChunk<?> chunk, int x, int y, int z) {
        return !chunk.isAir(x, y - 1, z) && !isUnsafe(chunk.materialNameAt(x, y - 1, z))
                && chunk.isAir(x, y, z) && chunk.isAir(x, y + 1, z);
    }

    protected Object get(E key, Object def) {
        Object value = data.get(key);
        return value == null ? def : value;
    }

    protected int getInt(E key, int def) {
        Object value = data.get(key);
        if (value instanceof Number n) return n.intValue();
        try {
            return value == null ? def : (int) Math.round(Double.parseDouble(String.valueOf(value).trim()));
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
