/*
 * Where biome map views take a biome's colour from. The platform installs one source; without one
 * (or when it knows a biome not) views use their own categorical palette.
 */
package io.github.garmerio.mapsapi;

import java.util.concurrent.atomic.AtomicReference;

/** Biome colours of the running platform. */
public interface BiomeColorSource {
    /** The biome's colour as 0xRRGGBB, or -1 when this source does not know the biome. */
    int rgb(String biomeKey);

    AtomicReference<BiomeColorSource> INSTALLED = new AtomicReference<>();

    static void install(BiomeColorSource source) {
        INSTALLED.set(source);
    }
}
