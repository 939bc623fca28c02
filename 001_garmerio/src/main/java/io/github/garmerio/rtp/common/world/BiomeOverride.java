/*
 * An add-on's biome answer for a location, asked before the platform world reads its own biome;
 * null (no override, or no answer for that location) leaves the world's biome.
 */
package io.github.garmerio.rtp.common.world;

import io.github.garmerio.rtp.api.world.RTPLocation;

import java.util.function.Function;

/** Biome override installed by an add-on. */
public final class BiomeOverride {
    private static volatile Function<RTPLocation, String> override;

    private BiomeOverride() {
    }

    public static Function<RTPLocation, String> get() {
        return override;
    }

    public static void set(Function<RTPLocation, String> value) {
        override = value;
    }
}
