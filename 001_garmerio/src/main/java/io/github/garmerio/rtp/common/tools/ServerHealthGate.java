/*
 * Decides whether background cache generation should pause, based on server TPS and MSPT readings
 * and on whether a tick has stalled. shouldPause checks the stall marker set by tickStarted and
 * tickFinished first. It then recomputes a global verdict at most once per sampling interval and
 * caches the verdict, readings and thresholds in shared static fields that other callers read
 * without locking. evaluate is the pure rule that both shouldPause and regionUnhealthy apply, and
 * regionUnhealthy defers to shouldPause unless the binding reports regional ticking. Readings that
 * fail or are non-positive become NaN and never cause a pause.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.metrics.api.FoliaRegionSample;
import io.github.garmerio.metrics.api.MetricsBinding;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.metrics.CoreMetrics;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleSupplier;
import java.util.logging.Level;

public final class ServerHealthGate {

    /** Minimum interval, in ms, between recomputations of the global verdict. */
    private static final long SAMPLE_INTERVAL_MS = 250L;
    /**
     * Minimum gap between repeated unhealthy or stall warnings, so a long pause logs about once
     * every 30 seconds instead of on every sample.
     */
    private static final long WARN_INTERVAL_MS = 30_000L;
    /**
     * These defaults apply whenever the config, its parser or the key can't be read.
     */
    public static final double DEFAULT_MIN_TPS = 19.0;
    public static final double DEFAULT_MAX_MSPT = 45.0;

    /** Resume band above minTPS so the pause/resume boundary doesn't flap. */
    static final double TPS_HYSTERESIS = 0.5d;
    /** Resume band below maxMSPT so the pause/resume boundary doesn't flap. */
    static final double MSPT_HYSTERESIS = 5.0d;

    /** Start time of the tick currently in flight. 0 means no tick running. */
    private static final AtomicLong tickStartNanos = new AtomicLong(0L);
    /** A single tick running longer than this counts as stalled. */
    static final long STALL_MS = 1_000L;
    /**
     * Kept separate from lastWarnMs so that stall warnings and unhealthy-reading warnings don't
     * suppress each other.
     */
    private static final AtomicLong lastStallWarnMs = new AtomicLong(0L);

    /**
     * Time of the last global sample. A compare-and-set on it picks the one caller that recomputes
     * per interval, and 0 forces the next call to sample.
     */
    private static final AtomicLong lastSampleMs = new AtomicLong(0L);
    private static final AtomicLong lastWarnMs = new AtomicLong(0L);
    /**
     * Verdict from the last sample. It is returned unchanged between samples and fed back into
     * evaluate as wasPaused, so the resume band applies while paused.
     */
    private static volatile boolean cachedPaused = false;
    private static volatile double lastTps = Double.NaN;
    private static volatile double lastMspt = Double.NaN;
    /**
     * Throttles config re-reads in refreshThresholds; cachedMinTps and cachedMaxMspt are the
     * thresholds shared by shouldPause and regionUnhealthy.
     */
    private static final AtomicLong lastThresholdMs = new AtomicLong(0L);
    private static volatile double cachedMinTps = DEFAULT_MIN_TPS;
    private static volatile double cachedMaxMspt = DEFAULT_MAX_MSPT;

    /** Test overrides: when non-null, short-circuit the corresponding reading instead of querying the live binding. */
    volatile static DoubleSupplier tpsOverride = null;
    volatile static DoubleSupplier msptOverride = null;

    private ServerHealthGate() {
    }

    /**
     * Returns true when we should pause background cache generation. Re-evaluates the verdict at most every
     * {@link #SAMPLE_INTERVAL_MS} ms; the last evaluation is cached between samples.
     *
     * <p>Unreadable readings fail open: missing health data is not treated as evidence of an unhealthy server.
     * A threshold {@code <= 0} disables that check.
     */
    public static boolean shouldPause() {
        // A tick running past STALL_MS pauses immediately, ahead of the sampled verdict.
        if (tickStalled(System.nanoTime())) {
            warnStalled();
            return true;
        }
        long now = System.currentTimeMillis();
        long last = lastSampleMs.get();
        // Between samples every caller gets the cached verdict; for example, a call 100 ms after
        // the last sample returns cachedPaused without reading any metrics.
        if (now - last < SAMPLE_INTERVAL_MS) {
            return cachedPaused;
        }

        // Only one caller per interval does the sampling.
        if (!lastSampleMs.compareAndSet(last, now)) return cachedPaused;

        // The previous verdict is captured before being overwritten, so evaluate applies
        // hysteresis and the recovery message fires only on a paused-to-healthy transition.
        boolean was = cachedPaused;
        double minTps = configured(PerformanceKeys.minTPS, DEFAULT_MIN_TPS);
        double maxMspt = configured(PerformanceKeys.maxMSPT, DEFAULT_MAX_MSPT);
        cachedMinTps = minTps;
        cachedMaxMspt = maxMspt;
        // Stamping this here lets regionUnhealthy skip its own config read within the same
        // interval.
        lastThresholdMs.set(now);

        MetricsBinding binding = binding();
        boolean regional = isRegional(binding);
        double tps = readTps(binding, regional);
        // With regional ticking there is no global MSPT; treat it as not measured.
        double mspt = regional ? Double.NaN : readMspt(binding);
        lastTps = tps;
        lastMspt = mspt;
        boolean paused = evaluate(was, tps, mspt, minTps, maxMspt);
        cachedPaused = paused;

        // Regional mode logs only TPS because MSPT is NaN there.
        String reading = regional ? String.format(Locale.ROOT, "mean TPS %.2f across regions", tps)
                                  : String.format(Locale.ROOT, "TPS %.2f, MSPT %.1f", tps, mspt);

        if (paused) {
            long lastWarn = lastWarnMs.get();
            // The compare-and-set keeps concurrent samplers from logging the same warning twice.
            if (now - lastWarn >= WARN_INTERVAL_MS && lastWarnMs.compareAndSet(lastWarn, now)) {
                String detail = "";
                if (regional) {
                    try {
                        // The per-region breakdown is fetched only when a warning will actually be
                        // logged.
                        detail = formatRegionalDetail(binding.foliaRegions());
                    } catch (Throwable ignored) {
                        // diagnostic only
                    }
                }
                RTPRuntime.log(Level.WARNING, String.format(Locale.ROOT,
                        "[RTP] Server tick unhealthy (%s%s; minTPS %.2f, maxMSPT %.1f); pausing background cache generation. Waiting players are still served.",
                        reading, detail, minTps, maxMspt));
            }
        } else if (was) {
            RTPRuntime.log(Level.INFO, String.format(Locale.ROOT,
                    "[RTP] Server tick recovered (%s); resuming background cache generation.", reading));
        }
        return cachedPaused;
    }

    /**
     * Per-region health check for regional ticking. Without regional ticking it is just the global verdict.
     * Uses the cached thresholds, with no hysteresis and no state; fails open when the region can't be read.
     */
    public static boolean regionUnhealthy(UUID worldId, int chunkX, int chunkZ) {
        MetricsBinding binding = binding();
        // Without regional ticking the coordinates are ignored and the global, hysteresis-aware
        // verdict applies.
        if (!isRegional(binding)) return shouldPause();
        // Keep the thresholds fresh even when no global sample has run recently.
        refreshThresholds();
        double tps, mspt;
        try {
            tps = sampled(binding.regionTps1m(worldId, chunkX, chunkZ));
            mspt = sampled(binding.regionMspt(worldId, chunkX, chunkZ));
        } catch (Throwable t) {
            // Any failure reading the region counts as healthy, in keeping with the fail-open
            // rule.
            return false;
        }
        // wasPaused is always false here, so a region counts as unhealthy strictly below minTPS or
        // above maxMSPT and healthy again as soon as it crosses back.
        return evaluate(false, tps, mspt, cachedMinTps, cachedMaxMspt);
    }

    /**
     * Pure verdict over one reading, with the recovery band applied whenever {@code wasPaused}.
     * NaN readings are unmeasured; thresholds {@code <= 0} are disabled.
     */
    static boolean evaluate(boolean wasPaused, double tps, double mspt, double minTps, double maxMspt) {
        boolean tpsBad = false;
        if (minTps > 0.0 && !Double.isNaN(tps)) {
            // The resume point is capped at 20 TPS, so a minTPS of 19.8 resumes at 20.0 rather
            // than 20.3. With the default of 19.0, a paused gate stays paused until TPS reaches
            // 19.5.
            double resumeAt = Math.min(minTps + TPS_HYSTERESIS, 20.0d);
            tpsBad = wasPaused ? tps < resumeAt : tps < minTps;
        }
        boolean msptBad = false;
        if (maxMspt > 0.0 && !Double.isNaN(mspt)) {
            // With the default of 45 ms, a paused gate resumes only at or below 40 ms. The floor
            // of 0 keeps the band from going negative when maxMSPT is under 5.
            double resumeBelow = Math.max(maxMspt - MSPT_HYSTERESIS, 0.0d);
            msptBad = wasPaused ? mspt > resumeBelow : mspt > maxMspt;
        }
        // Either check alone is enough to pause; a NaN reading or a disabled threshold leaves its
        // flag false.
        return tpsBad || msptBad;
    }

    /** Marks the current server tick as started. */
    public static void tickStarted() {
        long now = System.nanoTime();
        // 0 is the "no tick running" sentinel, so a measurement landing on it nudges one
        // nanosecond to keep the tick reading as started.
        tickStartNanos.set(now == 0L ? 1L : now);
    }

    /** Marks the current server tick as finished. Pairs with {@link #tickStarted()}. */
    public static void tickFinished() {
        // Resetting to the 0 sentinel turns stall detection off until the next tickStarted.
        tickStartNanos.set(0L);
    }

    /** True when a tick has been running longer than {@link #STALL_MS} at {@code nowNanos}. */
    public static boolean tickStalled(long nowNanos) {
        long start = tickStartNanos.get();
        // The subtraction keeps the check correct across nanoTime wrap-around. A tick started 1.2
        // s ago gives 1,200,000,000 ns, which exceeds 1,000,000,000 ns, so it counts as stalled.
        return start != 0L && nowNanos - start > STALL_MS * 1_000_000L;
    }

    private static void warnStalled() {
        long now = System.currentTimeMillis();
        long lastWarn = lastStallWarnMs.get();
        // Returns without logging inside the 30 s window, or when another thread won the
        // compare-and-set.
        if (now - lastWarn < WARN_INTERVAL_MS || !lastStallWarnMs.compareAndSet(lastWarn, now)) return;
        long start = tickStartNanos.get();
        // The tick may finish between the stall check and this read, so a start of 0 reports 0 ms
        // instead of a huge bogus duration.
        long stalledMs = start == 0L ? 0L : (System.nanoTime() - start) / 1_000_000L;
        RTPRuntime.log(Level.WARNING, String.format(Locale.ROOT,
                "[RTP] The current server tick has run for %d ms; pausing background cache generation. Waiting players are still served.", stalledMs));
    }

    /** Last sampled global TPS reading, or NaN when it could not be measured. */
    public static double lastTps() {
        return lastTps;
    }

    /** Last sampled global MSPT reading, or NaN when it could not be measured. */
    public static double lastMspt() {
        return lastMspt;
    }

    // Test hook: drop the sample cache and override the TPS/MSPT readings directly.
    public static void setReadingsForTesting(DoubleSupplier tps, DoubleSupplier mspt) {
        tpsOverride = tps;
        msptOverride = mspt;
        // Clearing the sample time makes the next shouldPause call sample at once with the new
        // suppliers.
        lastSampleMs.set(0L);
    }

    // Test hook: reset the static caches so tests don't leak state across runs.
    public static void resetForTesting() {
        lastSampleMs.set(0L);
        lastWarnMs.set(0L);
        lastThresholdMs.set(0L);
        cachedMinTps = DEFAULT_MIN_TPS;
        cachedMaxMspt = DEFAULT_MAX_MSPT;
        cachedPaused = false;
        lastTps = Double.NaN;
        lastMspt = Double.NaN;
        tpsOverride = null;
        msptOverride = null;
        tickStartNanos.set(0L);
        lastStallWarnMs.set(0L);
    }

    // Test hook: pin the tick start (System.nanoTime() basis) so a test can assert the stall boundary
    // deterministically.
    public static void setTickStartNanosForTesting(long nanos) {
        tickStartNanos.set(nanos);
    }

    static String formatRegionalDetail(List<FoliaRegionSample> samples) {
        // Returns an empty suffix, so the warning line reads as if no detail had been requested.
        if (samples == null || samples.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(" [");
        // At most 8 regions are listed; for example, 11 samples print the first 8 followed by ",
        // +3 more".
        int limit = Math.min(samples.size(), 8);
        for (int i = 0; i < limit; i++) {
            if (i > 0) sb.append(", ");
            FoliaRegionSample s = samples.get(i);
            sb.append(s.regionId).append(": tps=").append(String.format(Locale.ROOT, "%.1f", s.tps1m));
            // Count and age are appended only when positive, and age is shown in whole seconds, so
            // 2500 ms prints age=2s.
            if (s.sampleCount > 0) sb.append(", n=").append(s.sampleCount);
            if (s.ageMillis > 0) sb.append(", age=").append(s.ageMillis / 1000L).append("s");
        }
        if (samples.size() > limit) sb.append(", +").append(samples.size() - limit).append(" more");
        sb.append("]");
        return sb.toString();
    }

    private static MetricsBinding binding() {
        try {
            // Any throwable yields null, which isRegional, readTps and readMspt all treat as no
            // binding.
            return CoreMetrics.instance().getBinding();
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isRegional(MetricsBinding binding) {
        try {
            return binding != null && binding.regionalTicking();
        } catch (Throwable t) {
            return false;
        }
    }

    private static void refreshThresholds() {
        long now = System.currentTimeMillis();
        long last = lastThresholdMs.get();
        // Uses the same interval and compare-and-set election as shouldPause, so config reads
        // happen at most once per 250 ms across both paths.
        if (now - last < SAMPLE_INTERVAL_MS) return;
        // Only one caller per interval re-reads the config.
        if (!lastThresholdMs.compareAndSet(last, now)) return;
        cachedMinTps = configured(PerformanceKeys.minTPS, DEFAULT_MIN_TPS);
        cachedMaxMspt = configured(PerformanceKeys.maxMSPT, DEFAULT_MAX_MSPT);
    }

    private static double sampled(double v) {
        // NaN, zero and negative values all become NaN, so evaluate skips them as unmeasured.
        return Double.isNaN(v) || v <= 0.0 ? Double.NaN : v;
    }

    private static double readTps(MetricsBinding binding, boolean regional) {
        // Read into a local so a concurrent reset can't null the field between the check and the
        // call.
        DoubleSupplier o = tpsOverride;
        // An override bypasses the binding and the non-positive filter, so a supplier returning 0
        // is evaluated as 0 TPS rather than as unmeasured.
        if (o != null) return o.getAsDouble();
        try {
            // Prefer the metrics binding (regional mean or worst global); fall back to the
            // server's own TPS. Non-positive readings count as unmeasured.
            double v = Double.NaN;
            if (binding != null) v = regional ? binding.tps1m() : binding.worstTps1m();
            if (!Double.isNaN(v) && v > 0) return v;
            if (RTPRuntime.serverAccessor() == null) return Double.NaN;
            // The server accessor is consulted only when the binding is absent or gives no
            // positive value.
            double fallback = RTPRuntime.serverAccessor().getTPS(20);
            return fallback > 0 ? fallback : Double.NaN;
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    private static double readMspt(MetricsBinding binding) {
        DoubleSupplier o = msptOverride;
        if (o != null) return o.getAsDouble();
        try {
            // A null binding yields NaN; otherwise the worst MSPT passes through the same
            // non-positive filter as region readings.
            return binding == null ? Double.NaN : sampled(binding.worstMspt());
        } catch (Throwable t) {
            return Double.NaN;
        }
    }

    private static double configured(PerformanceKeys key, double def) {
        try {
            // A missing config, a missing parser or any throwable returns the default, so a broken
            // config falls back to 19 TPS and 45 ms rather than disabling the checks.
            if (ActiveConfigs.get() == null) return def;
            ConfigParser<PerformanceKeys> perf =
                    ActiveConfigs.get()
                            .getParser(PerformanceKeys.class);
            if (perf == null) return def;
            return perf.getNumber(key, def).doubleValue();
        } catch (Throwable t) {
            return def;
        }
    }
}
