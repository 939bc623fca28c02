/*
 * Caches the ledger's sync and async time budgets, polling period and auto-tune flag from the
 * performance config, converting millisecond budgets to nanoseconds once per refresh. Each getter
 * reads its volatile field. If the value is still unset (zero or negative), it calls refresh() and
 * falls back to a constant when the value is still unset afterwards. The background* variants add
 * the compute governor's current budget on top: while it is actuating they shrink the time budgets
 * or widen the period, otherwise they return the configured values. Loading the class registers
 * asyncNanos() as SelectionAPI's default budget supplier.
 */
package io.github.garmerio.rtp.common.tasks.tick;

import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.governor.ComputeBudget;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.region.util.TemporalUnit;

import java.util.concurrent.TimeUnit;

/**
 * Single source of truth for the ledger's per-tick execution budget.
 *
 * Reads its configurable knobs from
 * {@link PerformanceKeys}:
 * <ul>
 *   <li>{@link PerformanceKeys#syncAllottedTime}  &mdash;
 *       per-sync-tick wall-clock budget in milliseconds.</li>
 *   <li>{@link PerformanceKeys#asyncAllottedTime} &mdash;
 *       per-async-batch wall-clock budget in milliseconds.</li>
 *   <li>{@link PerformanceKeys#period} &mdash;
 *       polling interval, expressed in ticks (20 ticks &#8776;
 *       1 second).</li>
 *   <li>{@link PerformanceKeys#autoTune} &mdash;
 *       whether the sync budget may be tuned automatically.</li>
 * </ul>
 *
 * <p>Values are cached per refresh so hot-path helpers are a
 * volatile read + a long cast to nanoseconds, never a
 * config-parser lookup.</p>
 *
 * <p>Call {@link #refresh()} or {@link #clear()} after
 * {@code ActiveConfigs.get()} changes.</p>
 */
public final class TickBudget {

    /**
     * Hard maximum on the allotted time for any one tick, in
     * milliseconds.  The config can request less; it cannot push
     * us past this ceiling.
     */
    public static final long MAX_ALLOTTED_MS = 25L;

    /** Default sync budget, milliseconds. */
    public static final long DEFAULT_SYNC_MS = 5L;
    /** Default async batch budget, milliseconds. */
    public static final long DEFAULT_ASYNC_MS = 25L;
    /**
     * Default period in ticks for the ledger tick's re-queue
     * interval &mdash; 20 ticks &#8776; 1 second.
     */
    public static final long DEFAULT_PERIOD_TICKS = 20L;

    /** Default for the automatic-tune bit. */
    public static final boolean DEFAULT_AUTO_TUNE = true;

    /**
     * -1 marks not yet read. A successful refresh() only stores positive values, so any value at
     * or below zero sends the getter back to refresh().
     */
    private static volatile long syncNanos  = -1L;
    private static volatile long asyncNanos = -1L;
    private static volatile long periodTicks = -1L;
    /** Sentinel: {@code 0} = false, {@code 1} = true, {@code -1} = not yet read. */
    private static volatile int  autoTuneState = -1;

    static {
        // Point SelectionAPI's default budget at TickBudget's
        // cached async value.
        SelectionAPI.setDefaultBudgetSupplier(TickBudget::asyncNanos);
    }

    private TickBudget() { /* utility class */ }

    /**
     * Re-read the knobs from the currently-loaded
     * {@link ActiveConfigs}.  Idempotent.  Clears the cache if no
     * config parser is available, so the getters fall back to the
     * compile-time defaults.
     */
    public static void refresh() {
        // parser() yields null both when no config is loaded and when fetching the parser throws,
        // and either case resets to defaults.
        ConfigParser<PerformanceKeys> perf = parser();
        if (perf == null) {
            clear();
            return;
        }
        try {
            // toNanos clamps the configured milliseconds into 1..MAX_ALLOTTED_MS before
            // converting, so a configured 40 ms becomes 25,000,000 ns and a configured 0 becomes
            // 1,000,000 ns.
            syncNanos = toNanos(perf.getDuration(
                    PerformanceKeys.syncAllottedTime,
                    TemporalUnit.MILLISECOND,
                    TemporalUnit.MILLISECOND,
                    DEFAULT_SYNC_MS));
            asyncNanos = toNanos(perf.getDuration(
                    PerformanceKeys.asyncAllottedTime,
                    TemporalUnit.MILLISECOND,
                    TemporalUnit.MILLISECOND,
                    DEFAULT_ASYNC_MS));

            // period is stored in ticks.
            long p = perf.getDuration(
                    PerformanceKeys.period,
                    TemporalUnit.TICK,
                    TemporalUnit.TICK,
                    DEFAULT_PERIOD_TICKS);
            // A period of zero or less is raised to 1 tick so the getter never treats a successful
            // read as unset; there is no upper cap.
            periodTicks = Math.max(1L, p);

            // autoTune is a boolean knob.  Accept Boolean
            // natively or parse any other value's string form.
            Object rawAutoTune = perf.getConfigValue(
                    PerformanceKeys.autoTune,
                    DEFAULT_AUTO_TUNE);
            // Boolean.parseBoolean is case-insensitive and only accepts "true", so a string "TRUE"
            // enables auto-tune while "yes" or "1" disables it.
            boolean at;
            if (rawAutoTune instanceof Boolean b) {
                at = b;
            } else if (rawAutoTune == null) {
                at = DEFAULT_AUTO_TUNE;
            } else {
                at = Boolean.parseBoolean(rawAutoTune.toString());
            }
            autoTuneState = at ? 1 : 0;
        } catch (Throwable t) {
            // A failure part-way resets every field, including ones already assigned above, so the
            // cache never mixes config and stale values; the next getter call tries refresh()
            // again.
            clear();
        }
    }

    /** Reset all cached values so the next call to any getter re-reads from config. */
    public static void clear() {
        syncNanos = -1L;
        asyncNanos = -1L;
        periodTicks = -1L;
        autoTuneState = -1;
    }

    /** @return true if auto-tuning of the sync budget should be applied. */
    public static boolean autoTune() {
        int st = autoTuneState;
        // If refresh cannot read the flag, the state stays -1 and DEFAULT_AUTO_TUNE is returned.
        if (st < 0) { refresh(); st = autoTuneState; }
        return st < 0 ? DEFAULT_AUTO_TUNE : st == 1;
    }

    /**
     * Test hook.  Forces the autoTune flag to the given state and
     * leaves the other cached values alone.
     */
    public static void setAutoTuneForTesting(boolean enabled) {
        // The forced value lasts only until the next successful refresh() overwrites it or clear()
        // marks it unread.
        autoTuneState = enabled ? 1 : 0;
    }

    /** @return sync budget in nanoseconds. */
    public static long syncNanos() {
        long v = syncNanos;
        // The field is re-read because refresh() writes it instead of returning it; if still not
        // positive, the 5 ms default (5,000,000 ns) is returned.
        if (v <= 0L) { refresh(); v = syncNanos; }
        return v > 0L ? v : TimeUnit.MILLISECONDS.toNanos(DEFAULT_SYNC_MS);
    }

    /** @return async batch budget in nanoseconds. */
    public static long asyncNanos() {
        long v = asyncNanos;
        if (v <= 0L) { refresh(); v = asyncNanos; }
        return v > 0L ? v : TimeUnit.MILLISECONDS.toNanos(DEFAULT_ASYNC_MS);
    }

    /** @return tick period in ticks. */
    public static long periodTicks() {
        long v = periodTicks;
        if (v <= 0L) { refresh(); v = periodTicks; }
        return v > 0L ? v : DEFAULT_PERIOD_TICKS;
    }

    /**
     * Governor-aware effective sync budget in nanoseconds.
     * When the compute governor is actuating, take the smaller of
     * the configured budget and the governor's background budget.
     * When the governor is idle or disabled, behaves exactly like
     * {@link #syncNanos()}.
     *
     * <p>The governor budget is not capped at
     * {@link #MAX_ALLOTTED_MS} by this helper &mdash; that cap
     * applies to config values only.</p>
     */
    public static long backgroundSyncNanos() {
        long cfg = syncNanos();
        ComputeBudget b = ComputeGovernor.currentBudget();
        if (b != null && b.isActuating()) {
            // The governor value is floored only at 0, so this can return 0: configured 5 ms with
            // a governor 2 ms gives 2,000,000 ns, and a negative governor value gives 0.
            return Math.min(cfg, Math.max(0L, b.backgroundSyncNanos()));
        }
        return cfg;
    }

    /**
     * Governor-aware effective async budget in nanoseconds.
     * When the governor is actuating, its background budget is
     * floored at 1ms and capped at the configured budget.  When the
     * governor is idle or disabled, this is just {@link #asyncNanos()}.
     */
    public static long backgroundAsyncNanos() {
        long cfg = asyncNanos();
        ComputeBudget b = ComputeGovernor.currentBudget();
        if (b != null && b.isActuating()) {
            // Here the governor value is floored at 1 ms, and asyncNanos() is itself at least 1
            // ms, so the result lies between 1 ms and the configured budget; a governor 0 with
            // config 25 ms gives 1,000,000 ns.
            return Math.min(
                    cfg,
                    Math.max(TimeUnit.MILLISECONDS.toNanos(1L), b.backgroundAsyncNanos()));
        }
        return cfg;
    }

    /**
     * Governor-aware effective ticker period in ticks.  When
     * actuating, the governor can widen the period up to whatever
     * {@code ComputeBudget.backgroundPeriodTicks()} returns.
     * Never returns less than the configured period.
     */
    public static long backgroundPeriodTicks() {
        long cfg = periodTicks();
        ComputeBudget b = ComputeGovernor.currentBudget();
        if (b != null && b.isActuating()) {
            // The governor can only lengthen the period: configured 20 ticks with a governor 60
            // gives 60, while a governor 10 still gives 20.
            return Math.max(cfg, b.backgroundPeriodTicks());
        }
        return cfg;
    }

    // ---------- helpers ----------

    static long toNanos(long ms) {
        // Values below 1 become 1 ms and values above MAX_ALLOTTED_MS become 25 ms, so the result
        // is always 1,000,000 to 25,000,000 ns.
        return TimeUnit.MILLISECONDS.toNanos(Math.max(1L, Math.min(ms, MAX_ALLOTTED_MS)));
    }

    private static ConfigParser<PerformanceKeys> parser() {
        if (ActiveConfigs.get() == null) return null;
        try {
            // ActiveConfigs.get() is read a second time here, and any Throwable from the lookup is
            // caught and turned into null.
            return ActiveConfigs.get().getParser(PerformanceKeys.class);
        } catch (Throwable t) {
            return null;
        }
    }
}
