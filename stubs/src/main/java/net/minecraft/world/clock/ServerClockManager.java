// Stand-in for Minecraft 26.1's ServerClockManager: the running totals of a level's clocks.
package net.minecraft.world.clock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerClockManager {
    private final Map<WorldClock, Long> totals = new ConcurrentHashMap<>();

    public long getTotalTicks(WorldClock clock) { return totals.getOrDefault(clock, 0L); }
    public void setTotalTicks(WorldClock clock, long ticks) { totals.put(clock, ticks); }

    /** Advances every clock by one tick. */
    public void tick() { totals.replaceAll((c, t) -> t + 1); }
}
