/*
 * Exposes a ColumnProbe read from disk as a ChunkColumnProbe. Block ids go through the caller's
 * normalizer and are compared with the normalized forms of air, cave air and void air; a position
 * with no decoded section counts as air, since empty sections are not stored.
 */
package io.github.garmerio.anvil;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * ChunkColumnProbe over a disk column of chunk (chunkX, chunkZ).
 */
public final class AnvilColumnProbeAdapter implements ChunkColumnProbe {
    private final ColumnProbe probe;
    private final int chunkX;
    private final int chunkZ;
    private final Function<String, String> normalizer;
    private final Set<String> airIds = new HashSet<>();

    public AnvilColumnProbeAdapter(ColumnProbe probe, int chunkX, int chunkZ, Function<String, String> normalizer) {
        this.probe = probe;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.normalizer = normalizer;
        for (String air : new String[]{"minecraft:air", "minecraft:cave_air", "minecraft:void_air"}) {
            airIds.add(normalizer.apply(air));
        }
    }

    @Override
    public int chunkX() {
        return chunkX;
    }

    @Override
    public int chunkZ() {
        return chunkZ;
    }

    @Override
    public boolean isAirAt(int x, int z, int y) {
        String id = probe.blockIdAt(x & 15, y, z & 15);
        return id == null || airIds.contains(normalizer.apply(id));
    }
}
