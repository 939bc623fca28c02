/*
 * A chunk of an RTPWorld, wrapping the platform's chunk object (null when the chunk was decoded
 * from a region file instead of loaded). Block coordinates passed in are chunk-local in x and z
 * (only the low four bits count). The default biome is read from the world at the block's world
 * position; isAir reads the material name, so the air variants (AIR, CAVE_AIR, VOID_AIR, with or
 * without a namespace) count as air.
 */
package io.github.garmerio.rtp.api.world;

import java.util.Locale;

/** Platform chunk wrapper. */
public abstract class RTPChunk<T> {
    protected final T chunk;

    protected RTPChunk(T chunk) {
        this.chunk = chunk;
    }

    /** True when the chunk answers queries from its own data, without the server. */
    public boolean isSelfContained() {
        return false;
    }

    /** Chunk x coordinate. */
    public abstract int x();

    /** Chunk z coordinate. */
    public abstract int z();

    public abstract RTPWorld<?> getWorld();

    public abstract boolean isLoaded();

    /** Pins (true) or releases (false) the chunk. */
    public abstract void keep(boolean keep);

    public abstract void unload();

    /** Block id at the position, upper-cased (e.g. {@code MINECRAFT:STONE}). */
    public abstract String materialNameAt(int x, int y, int z);

    public String getBiome(int x, int y, int z) {
        RTPWorld<?> world = getWorld();
        if (world == null) return "";
        return world.getBiome((x() << 4) + (x & 15), y, (z() << 4) + (z & 15));
    }

    public boolean isAir(int x, int y, int z) {
        String name = materialNameAt(x, y, z);
        if (name == null) return false;
        name = name.toUpperCase(Locale.ROOT);
        int colon = name.indexOf(':');
        if (colon >= 0) name = name.substring(colon + 1);
        return name.equals("AIR") || name.equals("CAVE_AIR") || name.equals("VOID_AIR");
    }
}
