/*
 * Where a Bukkit world keeps its region files, relative to its world folder: the built-in nether
 * and end dimensions use DIM-1 and DIM1; any other world keeps them at its root (""), which leaves
 * callers free to probe the folder layout.
 */
package io.github.garmerio.rtp.bukkitplatform.world;

import org.bukkit.NamespacedKey;
import org.bukkit.World;

/** Region folder layout of Bukkit worlds. */
public final class BukkitRegionPaths {
    private BukkitRegionPaths() {
    }

    public static String dimensionRegionSubpath(World world) {
        if (world == null) return "";
        NamespacedKey key = world.getKey();
        if (key == null || !"minecraft".equals(key.getNamespace())) return "";
        return switch (key.getKey()) {
            case "the_nether" -> "DIM-1";
            case "the_end" -> "DIM1";
            default -> "";
        };
    }
}
