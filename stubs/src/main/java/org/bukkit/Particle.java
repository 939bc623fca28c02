/* Stand-in for Bukkit's org.bukkit.Particle (host API for building and running the plug-in without a server). */
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    FLAME, SOUL_FIRE_FLAME, HEART, PORTAL, CLOUD, SMOKE, LARGE_SMOKE, END_ROD, HAPPY_VILLAGER, ANGRY_VILLAGER, WITCH,
    FIREWORK, EXPLOSION, NOTE, ENCHANT, TOTEM_OF_UNDYING, CRIT, DRIPPING_WATER, SNOWFLAKE, ELECTRIC_SPARK;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
