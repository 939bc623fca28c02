/*
 * Biome colours on Bukkit: a biome the server knows (by its key, with or without the minecraft
 * namespace, any case) gets the colour of its kind as the vanilla map shows it (oceans and rivers
 * blue, deserts and beaches sand, badlands orange, snowy biomes white, forests dark green, other
 * land grass green, nether biomes red, end biomes pale yellow, the void black); an unknown biome
 * gets -1.
 */
package io.github.garmerio.rtp.bukkit.maps;

import io.github.garmerio.mapsapi.BiomeColorSource;

import java.util.Locale;

import org.bukkit.block.Biome;

/** {@link BiomeColorSource} for Bukkit biomes. */
public final class BukkitBiomeColorSource implements BiomeColorSource {
    @Override
    public int rgb(String biomeKey) {
        if (biomeKey == null) return -1;
        String name = biomeKey.toUpperCase(Locale.ROOT);
        if (name.startsWith("MINECRAFT:")) name = name.substring(10);
        Biome biome;
        try {
            biome = Biome.valueOf(name);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        String n = biome.name();
        if (n.equals("THE_VOID")) return 0x000000;
        if (n.contains("OCEAN") || n.contains("RIVER")) return 0x3F76E4;
        if (n.contains("NETHER") || n.contains("CRIMSON") || n.contains("WARPED") || n.contains("BASALT") || n.contains("SOUL_SAND")) return 0xBF3B3B;
        if (n.contains("END")) return 0xDBD3A0;
        if (n.contains("SNOW") || n.contains("FROZEN") || n.contains("ICE")) return 0xFFFFFF;
        if (n.contains("BADLANDS")) return 0xD97F33;
        if (n.contains("DESERT") || n.contains("BEACH")) return 0xF7E9A3;
        if (n.contains("FOREST") || n.contains("TAIGA") || n.contains("JUNGLE")) return 0x007C00;
        return 0x7FB238;
    }
}
