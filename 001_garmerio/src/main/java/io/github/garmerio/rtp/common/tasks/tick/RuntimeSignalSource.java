/*
 * Builds one ComputeSignals snapshot for the compute governor on each sample call. The snapshot
 * holds the configured performance thresholds, MSPT and TPS from the metrics binding, process CPU
 * load and RTP's CPU share read reflectively from the OS bean, post-GC heap, chunk load latency
 * and per-region demand. Background CPU time arrives through recordRtpBackgroundCpuNanos and is
 * compared with process CPU time between consecutive samples, so each share depends on baselines
 * left by the previous call. Each failing source is reported once through its degraded latch, and
 * resetDegradedLatches re-arms all of them.
 */
package io.github.garmerio.rtp.common.tasks.tick;

import io.github.garmerio.metrics.api.MetricsBinding;
import io.github.garmerio.rtp.common.bit.CoreFallbackCbitCounters;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.github.garmerio.rtp.common.governor.ComputeSignals;
import io.github.garmerio.rtp.common.governor.SignalSource;
import io.github.garmerio.rtp.common.metrics.CoreMetrics;
import io.github.garmerio.rtp.common.metrics.HeapSampler;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tools.GenerationBudget;
import io.github.garmerio.rtp.common.tools.HeapPressureMonitor;
import io.github.garmerio.rtp.common.tools.ServerHealthGate;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link SignalSource} backed by JMX, the metrics binding, {@link HeapSampler},
 * generation budgets and per-region demand. Also computes RTP's share of process
 * CPU round over round.
 */
public final class RuntimeSignalSource implements SignalSource {

    /**
     * Per-signal staleness lag: the maximum age at which a sample is still
     * considered current.
     */
    public static final long MSPT_LAG_NANOS  = TimeUnit.SECONDS.toNanos(10L);
    public static final long TPS_LAG_NANOS   = TimeUnit.SECONDS.toNanos(60L);
    /**
     * Used as the lag for both the process CPU load signal and the RTP CPU share signal.
     */
    public static final long PROCESS_CPU_LAG_NANOS = TimeUnit.SECONDS.toNanos(2L);
    public static final long HEAP_LAG_NANOS  = TimeUnit.SECONDS.toNanos(30L);
    public static final long CHUNK_LATENCY_LAG_NANOS = TimeUnit.SECONDS.toNanos(5L);

    /**
     * Created eagerly, so the accumulated CPU counter, the share baselines and the last good
     * MSPT/TPS readings are shared by every caller of instance().
     */
    private static final RuntimeSignalSource INSTANCE = new RuntimeSignalSource();

    /** Shared singleton instance. */
    public static RuntimeSignalSource instance() {
        return INSTANCE;
    }

    private static final OperatingSystemMXBean OS_BEAN = ManagementFactory.getOperatingSystemMXBean();
    /**
     * Null if the thread bean cannot be obtained or enabling CPU timing throws;
     * currentThreadCpuTimeNanos then always returns -1.
     */
    private static final ThreadMXBean THREAD_BEAN = initThreadBean();

    private static ThreadMXBean initThreadBean() {
        try {
            ThreadMXBean tb = ManagementFactory.getThreadMXBean();
            // Some JREs ship the interface but disable per-thread CPU time by default.
            if (tb != null && tb.isCurrentThreadCpuTimeSupported() && !tb.isThreadCpuTimeEnabled()) {
                // If enabling is refused, the throw reaches the catch below and the whole bean is
                // dropped as null.
                tb.setThreadCpuTimeEnabled(true);
            }
            return tb;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Cached reflective handles for the optional OS bean extensions. */
    private static final Method PROCESS_CPU_LOAD_METHOD  = resolveMethod(OS_BEAN, "getProcessCpuLoad");
    /**
     * Both handles are resolved once at class load; a null handle makes its sampler return
     * neverSampled on every call.
     */
    private static final Method PROCESS_CPU_TIME_METHOD  = resolveMethod(OS_BEAN, "getProcessCpuTime");

    private static Method resolveMethod(Object target, String name) {
        if (target == null) return null;
        try {
            // The runtime bean class may be non-public, so setAccessible is what lets invoke reach
            // its public method; if module rules refuse it, the same method is looked up on a
            // public interface in an exported package, and the handle stays null if none has it.
            Method m = target.getClass().getMethod(name);
            if (m.trySetAccessible()) return m;
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Class<?> i : c.getInterfaces()) {
                    try {
                        Method im = i.getMethod(name);
                        Class<?> d = im.getDeclaringClass();
                        if (Modifier.isPublic(d.getModifiers()) && d.getModule().isExported(d.getPackageName())) {
                            return im;
                        }
                    } catch (NoSuchMethodException ignored) {
                        // Not declared on this interface.
                    }
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * CPU time of the current thread in nanoseconds, or -1 if unsupported.
     */
    public static long currentThreadCpuTimeNanos() {
        if (THREAD_BEAN == null) return -1L;
        try {
            return THREAD_BEAN.isCurrentThreadCpuTimeSupported() ? THREAD_BEAN.getCurrentThreadCpuTime() : -1L;
        } catch (Throwable e) {
            // This is a static method, so it uses the singleton's latch; only the first failure is
            // reported, and later ones just return -1 until the latches are reset.
            if (INSTANCE.threadCpuTimeDegraded.compareAndSet(false, true)) {
                CoreFallbackCbitCounters.recordLifecycleCleanupDegraded("RuntimeSignalSource.currentThreadCpuTimeNanos", e);
            }
            return -1L;
        }
    }

    /** Total background CPU time reported for RTP work. */
    private final AtomicLong accumulatedRtpBgCpuNanos = new AtomicLong(0L);

    /** Last-known readings, used for the round-over-round share and staleness fallback. NaN sentinel for double-valued. */
    private final AtomicLong lastSampledRtpBgCpuNanos = new AtomicLong(0L);
    /**
     * -1 means no process CPU time has been seen yet, which makes the first share sample
     * neverSampled.
     */
    private final AtomicLong lastSampledProcessCpuNanos = new AtomicLong(-1L);
    private final AtomicBoolean processCpuLoadDegraded = new AtomicBoolean(false);
    private final AtomicBoolean processCpuTimeDegraded = new AtomicBoolean(false);
    private final AtomicBoolean threadCpuTimeDegraded = new AtomicBoolean(false);
    private final AtomicBoolean configLookupDegraded = new AtomicBoolean(false);
    private final AtomicBoolean metricsBindingDegraded = new AtomicBoolean(false);

    /**
     * MSPT and TPS are kept as raw double bits because there is no atomic double; NaN bits with a
     * Long.MIN_VALUE timestamp mean nothing has been remembered yet.
     */
    private final AtomicLong lastMsptBits = new AtomicLong(Double.doubleToRawLongBits(Double.NaN));
    private final AtomicLong lastMsptSampleNanos = new AtomicLong(Long.MIN_VALUE);
    private final AtomicLong lastTpsBits = new AtomicLong(Double.doubleToRawLongBits(Double.NaN));
    private final AtomicLong lastTpsSampleNanos = new AtomicLong(Long.MIN_VALUE);

    /** Adds background CPU time; non-positive deltas are ignored. Thread-safe. */
    public void recordRtpBackgroundCpuNanos(long cpuDeltaNanos) {
        // Example: deltas of 5000000 and -3 raise the total by 5000000 only.
        if (cpuDeltaNanos > 0) accumulatedRtpBgCpuNanos.addAndGet(cpuDeltaNanos);
    }

    @Override
    public ComputeSignals sample(long nowNanos) {
        final boolean autoTune = TickBudget.autoTune();
        final boolean observeOnly = ComputeGovernor.isObservePropertyEnabled();

        // Performance config thresholds; the defaults apply when no config is available.
        double minTps = ComputeSignals.DEFAULT_MIN_TPS;
        double maxMspt = ComputeSignals.DEFAULT_MAX_MSPT;
        double maxHeapPercent = ComputeSignals.DEFAULT_MAX_HEAP_PERCENT;
        int viewDistanceSelect = 0;
        try {
            if (ActiveConfigs.get() != null) {
                ConfigParser<PerformanceKeys> perf = ActiveConfigs.get().getParser(PerformanceKeys.class);
                if (perf != null){
                    minTps = perf.getNumber(PerformanceKeys.minTPS, ComputeSignals.DEFAULT_MIN_TPS).doubleValue();
                    maxMspt = perf.getNumber(PerformanceKeys.maxMSPT, ComputeSignals.DEFAULT_MAX_MSPT).doubleValue();
                    maxHeapPercent = perf.getNumber(PerformanceKeys.maxHeapPercent, ComputeSignals.DEFAULT_MAX_HEAP_PERCENT).doubleValue();
                    // Negative view distances clamp to 0, so cellsPerHot below is always at least
                    // 1.
                    viewDistanceSelect = Math.max(0, perf.getNumber(PerformanceKeys.viewDistanceSelect, 0).intValue());
                }
            }
        } catch (Throwable e) {
            // Thresholds read before the throw are kept: if the maxHeapPercent lookup throws, the
            // minTps and maxMspt already read from config still apply.
            if (configLookupDegraded.compareAndSet(false, true)) {
                CoreFallbackCbitCounters.recordConfigLookupDegraded("RuntimeSignalSource.sample.performanceConfig", e);
            }
        }

        // Without a metrics binding, MSPT and TPS stay never-sampled.
        MetricsBinding metrics = null;
        try {
            metrics = CoreMetrics.instance().getBinding();
        } catch (Throwable e) {
            if (metricsBindingDegraded.compareAndSet(false, true)) {
                CoreFallbackCbitCounters.recordLifecycleCleanupDegraded("RuntimeSignalSource.sample.metricsBinding", e);
            }
        }
        // With regional ticking, the MSPT block below is skipped and MSPT stays neverSampled, but
        // TPS is still read.
        final boolean regionalTicking = metrics != null && metrics.regionalTicking();
        final boolean tickStalled = ServerHealthGate.tickStalled(nowNanos);
        final boolean hardGatePaused = ServerHealthGate.shouldPause() || HeapPressureMonitor.underPressure();

        // Invalid readings fall back to the last good sample, marked stale; while the tick
        // is stalled, a valid raw reading is reported as stale and not remembered.
        ComputeSignals.SampledSignal msptSignal = ComputeSignals.SampledSignal.neverSampled();
        ComputeSignals.SampledSignal tpsSignal = ComputeSignals.SampledSignal.neverSampled();
        if (metrics != null) {
            if (!regionalTicking) {
                double rawMspt = metrics.worstMspt();
                // NaN, infinite or non-positive MSPT is invalid. Example: last good 30 ms stored
                // at 100 s, invalid reading at 104 s gives stale(30, 10 s lag, 4 s old). If
                // nothing was ever stored, MSPT stays neverSampled.
                if (Double.isNaN(rawMspt) || Double.isInfinite(rawMspt) || rawMspt <= 0.0) {
                    double prev = Double.longBitsToDouble(lastMsptBits.get());
                    long prevTime = lastMsptSampleNanos.get();
                    if (!Double.isNaN(prev) && prevTime != Long.MIN_VALUE) {
                        msptSignal = ComputeSignals.SampledSignal.stale(prev, MSPT_LAG_NANOS, Math.max(0L, nowNanos - prevTime));
                    }
                } else if (tickStalled) {
                    long prevTime = lastMsptSampleNanos.get();
                    // With no prior sample, the age is set to exactly the lag, so the reading
                    // already sits at its staleness limit. It is not stored, so a stalled-tick
                    // value never becomes the fallback.
                    long staleFor = prevTime == Long.MIN_VALUE ? MSPT_LAG_NANOS : Math.max(0L, nowNanos - prevTime);
                    msptSignal = ComputeSignals.SampledSignal.stale(rawMspt, MSPT_LAG_NANOS, staleFor);
                } else {
                    // Only valid readings taken while the tick is not stalled update the fallback
                    // value and its timestamp.
                    lastMsptBits.set(Double.doubleToRawLongBits(rawMspt));
                    lastMsptSampleNanos.set(nowNanos);
                    msptSignal = ComputeSignals.SampledSignal.fresh(rawMspt, MSPT_LAG_NANOS);
                }
            }

            double rawTps = metrics.tps1m();
            // A NaN or non-positive one-minute TPS falls back to worstTps1m; an infinite value is
            // not replaced here, but the validity check below still rejects it.
            if (Double.isNaN(rawTps) || rawTps <= 0.0) {
                rawTps = metrics.worstTps1m();
            }
            if (Double.isNaN(rawTps) || Double.isInfinite(rawTps) || rawTps <= 0.0) {
                double prev = Double.longBitsToDouble(lastTpsBits.get());
                long prevTime = lastTpsSampleNanos.get();
                if (!Double.isNaN(prev) && prevTime != Long.MIN_VALUE) {
                    tpsSignal = ComputeSignals.SampledSignal.stale(prev, TPS_LAG_NANOS, Math.max(0L, nowNanos - prevTime));
                }
            } else if (tickStalled) {
                long prevTime = lastTpsSampleNanos.get();
                long staleFor = prevTime == Long.MIN_VALUE ? TPS_LAG_NANOS : Math.max(0L, nowNanos - prevTime);
                tpsSignal = ComputeSignals.SampledSignal.stale(rawTps, TPS_LAG_NANOS, staleFor);
            } else {
                lastTpsBits.set(Double.doubleToRawLongBits(rawTps));
                lastTpsSampleNanos.set(nowNanos);
                tpsSignal = ComputeSignals.SampledSignal.fresh(rawTps, TPS_LAG_NANOS);
            }
        }

        // Both samplers run on every call; the share sampler also moves its baselines forward, so
        // skipping a call widens the next share window.
        ComputeSignals.SampledSignal procCpuSignal = sampleProcessCpuLoad();
        ComputeSignals.SampledSignal rtpShareSignal = sampleRtpAsyncCpuShare();

        long postGcBytes = HeapSampler.postGcTenuredUsedBytes();
        long maxHeapBytes = HeapSampler.tenuredMaxBytes();
        // Zero or negative post-GC usage counts as not sampled, while maxHeapBytes is passed on
        // unchecked.
        ComputeSignals.SampledSignal postGcSignal = postGcBytes > 0L
                ? ComputeSignals.SampledSignal.fresh(postGcBytes, HEAP_LAG_NANOS)
                : ComputeSignals.SampledSignal.neverSampled();

        // A NaN or non-positive EWMA latency counts as not yet sampled.
        double ewmaLatency = GenerationBudget.server().ewmaLoadLatencyMs();
        // minLatency is passed through as read, with no validity check.
        double minLatency = GenerationBudget.server().minWindowedLoadLatencyMs(nowNanos);
        ComputeSignals.SampledSignal latencySignal = (Double.isNaN(ewmaLatency) || ewmaLatency <= 0.0)
                ? ComputeSignals.SampledSignal.neverSampled()
                : ComputeSignals.SampledSignal.fresh(ewmaLatency, CHUNK_LATENCY_LAG_NANOS);

        // Per-region demand for every region with a world. Hot-chunk tickets are the kept
        // locations times the chunk area covered by the selection view distance.
        Map<String, ComputeSignals.RegionDemand> regionDemands = new LinkedHashMap<>();
        int totalTickets = 0;
        // Example: viewDistanceSelect 2 gives 5 × 5 = 25 cells, so a region with 4 kept locations
        // adds 100 tickets; with 0, each location adds 1.
        int cellsPerHot = (2 * viewDistanceSelect + 1) * (2 * viewDistanceSelect + 1);
        SelectionAPI sel = ActiveSelection.get();
        if (sel != null) {
            for (Region region : sel.permRegionLookup.values()) {
                // Regions with no world add neither tickets nor a demand entry; the LinkedHashMap
                // keeps the lookup's iteration order.
                if (region == null || region.getWorld() == null) continue;
                int curHot = region.queueManager != null ? region.queueManager.keptLocations.size() : 0;
                // Configured active-chunk cap, clamped to the int range.
                int cfgHotCap = (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, region.getSettings().activeChunkCap()));
                long deficit = region.cacheDeficit();
                double rate = region.sampleConsumptionRatePerTick(nowNanos);
                boolean idle10m = region.isIdleForTenMinutes(nowNanos);
                int consumers = region.distinctRecentConsumers(nowNanos);
                totalTickets += curHot * Math.max(1, cellsPerHot);
                regionDemands.put(region.name, new ComputeSignals.RegionDemand(
                        region.name, deficit, rate, curHot, cfgHotCap,
                        viewDistanceSelect, idle10m, consumers));
            }
        }

        return new ComputeSignals(
                autoTune, observeOnly,
                regionalTicking, tickStalled, hardGatePaused,
                msptSignal, tpsSignal, procCpuSignal, rtpShareSignal,
                postGcSignal, maxHeapBytes,
                latencySignal, minLatency, GenerationBudget.server().inFlight(),
                totalTickets,
                TickBudget.asyncNanos(), TickBudget.syncNanos(),
                TickBudget.periodTicks(), 8,
                GenerationBudget.configuredServerCap(),
                minTps, maxMspt, maxHeapPercent,
                regionDemands
        );
    }

    /**
     * Process CPU load via {@code getProcessCpuLoad()} on the OS bean.
     * Returns {@link ComputeSignals.SampledSignal#neverSampled neverSampled} on
     * platforms that don't expose it and for readings outside [0, 1].
     */
    private ComputeSignals.SampledSignal sampleProcessCpuLoad() {
        return sampleProcessCpuLoad(PROCESS_CPU_LOAD_METHOD, OS_BEAN);
    }

    /** Samples process CPU load through the given reflective handle and bean. */
    public ComputeSignals.SampledSignal sampleProcessCpuLoad(Method loadMethod, Object osBean) {
        // Null arguments return neverSampled without touching the degraded latch, as does a
        // missing handle.
        if (loadMethod == null || osBean == null) return ComputeSignals.SampledSignal.neverSampled();
        try {
            Object res = loadMethod.invoke(osBean);
            if (res instanceof Number n) {
                double load = n.doubleValue();
                // Any reading that is not a Number, or is NaN or outside [0, 1], falls through to
                // neverSampled silently; getProcessCpuLoad reports a negative value when the load
                // is unavailable.
                if (!Double.isNaN(load) && load >= 0.0 && load <= 1.0) {
                    return ComputeSignals.SampledSignal.fresh(load, PROCESS_CPU_LAG_NANOS);
                }
            }
        } catch (Throwable e) {
            if (processCpuLoadDegraded.compareAndSet(false, true)) {
                // Reflection wraps the bean's own exception in InvocationTargetException, so it is
                // unwrapped before being recorded.
                CoreFallbackCbitCounters.recordLifecycleCleanupDegraded("RuntimeSignalSource.sampleProcessCpuLoad", unwrapInvocationError(e));
            }
        }
        return ComputeSignals.SampledSignal.neverSampled();
    }

    /**
     * RTP's share of recent process CPU is computed as the ratio of
     * {@code (rtpBgCpuNanos / totalProcessCpuNanos)} over the round-over-round window.
     * On the first round, or whenever the underlying {@code getProcessCpuTime} is not
     * available, the result is {@link ComputeSignals.SampledSignal#neverSampled neverSampled}.
     */
    private ComputeSignals.SampledSignal sampleRtpAsyncCpuShare() {
        return sampleRtpAsyncCpuShare(PROCESS_CPU_TIME_METHOD, OS_BEAN);
    }

    /** Samples RTP's CPU share through the given reflective handle and bean. */
    public ComputeSignals.SampledSignal sampleRtpAsyncCpuShare(Method timeMethod, Object osBean) {
        if (timeMethod == null || osBean == null) return ComputeSignals.SampledSignal.neverSampled();
        try {
            Object res = timeMethod.invoke(osBean);
            if (!(res instanceof Number n)) return ComputeSignals.SampledSignal.neverSampled();
            long procNanos = n.longValue();
            // getProcessCpuTime reports -1 when unsupported; returning here, before the baselines
            // are swapped, leaves the previous baseline in place.
            if (procNanos <= 0L) return ComputeSignals.SampledSignal.neverSampled();

            long rtpNanos = accumulatedRtpBgCpuNanos.get();
            // Both baselines are swapped before the check, so a first call or a backwards jump
            // simply starts a new window. Example: previous 2 ms RTP and 100 ms process, now 5 ms
            // and 120 ms, gives a share of 3 / 20 = 0.15.
            long prevRtp = lastSampledRtpBgCpuNanos.getAndSet(rtpNanos);
            long prevProc = lastSampledProcessCpuNanos.getAndSet(procNanos);
            if (prevProc <= 0L || procNanos <= prevProc) {
                // First observation or non-monotonic process CPU time.
                return ComputeSignals.SampledSignal.neverSampled();
            }
            // The share is clamped to [0, 1]: a negative RTP delta counts as 0, and RTP time
            // growing faster than process time caps at 1.
            double share = Math.max(0.0, Math.min(1.0,
                    (double) Math.max(0L, rtpNanos - prevRtp) / (procNanos - prevProc)));
            return ComputeSignals.SampledSignal.fresh(share, PROCESS_CPU_LAG_NANOS);
        } catch (Throwable e) {
            if (processCpuTimeDegraded.compareAndSet(false, true)) {
                CoreFallbackCbitCounters.recordLifecycleCleanupDegraded("RuntimeSignalSource.sampleRtpAsyncCpuShare", unwrapInvocationError(e));
            }
            // A failed invoke throws before any baseline is touched, so the next successful call
            // still measures from the last good window.
            return ComputeSignals.SampledSignal.neverSampled();
        }
    }

    /** Clears the one-shot degraded latches so failures are reported again. */
    public void resetDegradedLatches() {
        // Only the latches are reset; the share baselines and the remembered MSPT/TPS readings are
        // left as they are.
        processCpuLoadDegraded.set(false);
        processCpuTimeDegraded.set(false);
        threadCpuTimeDegraded.set(false);
        configLookupDegraded.set(false);
        metricsBindingDegraded.set(false);
    }

    private static Throwable unwrapInvocationError(Throwable error) {
        // An InvocationTargetException without a cause is recorded as-is.
        if (error instanceof InvocationTargetException ite && ite.getCause() != null) {
            return ite.getCause();
        }
        return error;
    }
}
