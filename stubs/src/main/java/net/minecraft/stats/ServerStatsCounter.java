// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values.
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }
    public void setValue(Stat<?> stat, int value) { values.put(stat, value); }
    /**
     * Sums wrap on overflow here; the game caps them at Integer.MAX_VALUE.
     */
    public void increment(Stat<?> stat, int by) { values.merge(stat, by, Integer::sum); }
}
