/* Stand-in for Folia's io.papermc.paper.threadedregions.TickRegionScheduler (hidden unless the runner presents
 * Folia): the region the current thread ticks and its 5-second tick report, from the stand-in server's measured
 * tick times. The stand-in has one region, ticked by the main thread. */
package io.papermc.paper.threadedregions;

import org.bukkit.Bukkit;

public final class TickRegionScheduler {
    private TickRegionScheduler() {}

    /** The region ticking on this thread; null off the tick thread. */
    public static Region getCurrentRegion() {
        return Bukkit.getServer() != null && Bukkit.isPrimaryThread() ? new Region() : null;
    }

    public static final class Region {
        public RegionData getData() { return new RegionData(); }
    }

    public static final class RegionData {
        public SchedulingHandle getRegionSchedulingHandle() { return new SchedulingHandle(); }
    }

    public static final class SchedulingHandle {
        public TickReport getTickReport5s(long currentTimeNanos) {
            long[] d = Bukkit.getServer().getTickDurationsSince(currentTimeNanos - 5_000_000_000L);
            return d.length == 0 ? null : new TickReport(d);
        }
    }

    public static final class TickReport {
        private final long[] durations;

        TickReport(long[] durations) { this.durations = durations; }

        public TimeData timePerTickData() { return new TimeData(durations); }
    }

    public static final class TimeData {
        private final long[] durations;

        TimeData(long[] durations) { this.durations = durations; }

        public Segment segmentAll() { return new Segment(durations); }
    }

    public static final class Segment {
        private final long[] durations;

        Segment(long[] durations) { this.durations = durations; }

        /** Mean nanoseconds per tick. */
        public double average() {
            double s = 0;
            for (long d : durations) s += d;
            return durations.length == 0 ? 0 : s / durations.length;
        }
    }
}
