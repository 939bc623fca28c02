// Stand-in for Minecraft's Stats (the custom statistics the code reads).
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

/**
 * Only three custom stat ids, unlike Minecraft's Stats, which has many.
 */
public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>("minecraft:custom");
    public static final Identifier TIME_SINCE_REST = Identifier.withDefaultNamespace("time_since_rest");
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");
    public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");

    private Stats() { }
}
