/* Stand-in for Bukkit's org.bukkit.block.Biome (host API for building and running the plug-in without a server):
 * the biomes the stand-in terrain makes. */
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, SNOWY_PLAINS, SNOWY_SLOPES, BEACH, OCEAN, DEEP_OCEAN, BADLANDS,
    NETHER_WASTES, CRIMSON_FOREST, BASALT_DELTAS, THE_END, END_HIGHLANDS, SMALL_END_ISLANDS, THE_VOID;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
