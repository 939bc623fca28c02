// Stand-in for Minecraft's Biome: a registered biome (its id lives in the biome registry).
package net.minecraft.world.level.biome;

import net.minecraft.class_1959;

public final class Biome extends class_1959 {
    private final String name;

    public Biome(String name) { this.name = name; }

    @Override public String toString() { return "Biome{" + name + "}"; }
}
