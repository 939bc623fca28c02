/*
 * Bundles one sampling round of inputs to the compute governor: mode flags, tick timing, CPU, heap
 * and chunk-load samples, in-flight counts, configured knobs, policy thresholds and per-region
 * demand. Each sample is a SampledSignal that records whether it is fresh, stale or never sampled,
 * so missing data is explicit rather than looking like zero. A Builder starts from the DEFAULT_*
 * constants and never-sampled signals, collects values, and build() passes them to the canonical
 * constructor. That constructor replaces null signals, raises configured knobs to their minimums
 * and freezes the region map, while RegionDemand clamps its own fields when each demand is
 * created.
 */
package io.github.garmerio.rtp.common.governor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sampled host-capacity and soft-policy signals fed into the compute
 * governor.
 */
public record ComputeSignals(boolean autoTune,
                             boolean observeOnly,
                             boolean regionalTicking,
                             boolean tickStalled,
                             boolean hardGatePaused,
                             SampledSignal mspt,
                             SampledSignal meanTps,
                             SampledSignal processCpuLoad,
                             SampledSignal rtpAsyncCpuShare,
                             SampledSignal postGcTenuredUsedBytes,
                             long maxHeapBytes,
                             SampledSignal chunkLoadLatencyMs,
                             double minWindowedChunkLoadLatencyMs,
                             int generationInFlight,
                             int totalHeldTickets,
                             long configuredAsyncNanos,
                             long configuredSyncNanos,
                             long configuredPeriodTicks,
                             int configuredPromotionsPerTurn,
                             int configuredGenerationCap,
                             double minTps,
                             double maxMspt,
                             double maxHeapPercent,
                             Map<String, RegionDemand> regions) {

    /**
     * Default configured knobs and policy thresholds.
     */
    public static final long DEFAULT_ASYNC_NANOS = TimeUnit.MILLISECONDS.toNanos(25L);
    /**
     * Default knobs: async 25 ms is 25,000,000 ns and sync 5 ms is 5,000,000 ns, both above the 1
     * ms floor the compact constructor enforces. ComputeBudget.configuredDefault() uses these
     * constants for both configured and effective values.
     */
    public static final long DEFAULT_SYNC_NANOS = TimeUnit.MILLISECONDS.toNanos(5L);
    public static final long DEFAULT_PERIOD_TICKS = 20L;
    public static final int DEFAULT_PROMOTIONS_PER_TURN = 8;
    public static final int DEFAULT_GENERATION_CAP = 2;
    /**
     * Policy thresholds that seed minTps, maxMspt and maxHeapPercent. Unlike the knobs, these are
     * not clamped on construction.
     */
    public static final double DEFAULT_MIN_TPS = 19.0D;
    public static final double DEFAULT_MAX_MSPT = 45.0D;
    public static final double DEFAULT_MAX_HEAP_PERCENT = 85.0D;

    /**
     * Immutable carrier for a sampled signal. State records whether the value is
     * fresh, stale, or not yet sampled. Lag/stale-age are nanoseconds.
     */
    public record SampledSignal(double value, SignalState state, long lagNanos, long staleForNanos) {
        /**
         * A null state reads as never sampled, and negative lag or stale age is raised to 0.
         */
        public SampledSignal {
            if (state == null) state = SignalState.NEVER_SAMPLED;
            lagNanos = Math.max(0L, lagNanos);
            staleForNanos = Math.max(0L, staleForNanos);
        }

        public static SampledSignal neverSampled() {
            return new SampledSignal(Double.NaN, SignalState.NEVER_SAMPLED, 0L, 0L);
        }

        /**
         * NaN or infinite values are never recorded as fresh; they collapse to never sampled,
         * whose value is NaN.
         */
        public static SampledSignal fresh(double value, long lagNanos) {
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return neverSampled();
            }
            return new SampledSignal(value, SignalState.FRESH, lagNanos, 0L);
        }

        /**
         * lastValue is not checked here, so a stale signal can carry NaN or infinity.
         */
        public static SampledSignal stale(double lastValue, long lagNanos, long staleForNanos) {
            return new SampledSignal(lastValue, SignalState.STALE, lagNanos, staleForNanos);
        }

        /**
         * Also rejects non-finite values, which covers a FRESH signal built directly through the
         * constructor instead of fresh().
         */
        public boolean isFresh() { return state == SignalState.FRESH && !Double.isNaN(value) && !Double.isInfinite(value); }
        public boolean isStale() { return state == SignalState.STALE; }
        public boolean isNeverSampled() { return state == SignalState.NEVER_SAMPLED; }
    }

    /**
     * Per-region demand fed to the governor. Negative or non-finite inputs are
     * clamped to zero; {@code distinctConsumers} is at least 1.
     */
    public record RegionDemand(String region,
                                long deficit,
                                double consumptionRatePerTick,
                                int currentHot,
                                int configuredHotCap,
                                int viewDistanceSelect,
                                boolean idleForTenMinutes,
                                int distinctConsumers) {
        /**
         * Example: deficit -5 becomes 0, a rate of NaN or -0.3 becomes 0.0, distinctConsumers 0
         * becomes 1, and a null region becomes the empty string, which is then the key
         * Builder.region uses.
         */
        public RegionDemand {
            if (region == null) region = "";
            deficit = Math.max(0L, deficit);
            if (Double.isNaN(consumptionRatePerTick)
                    || Double.isInfinite(consumptionRatePerTick)
                    || consumptionRatePerTick < 0.0D) {
                consumptionRatePerTick = 0.0D;
            }
            currentHot = Math.max(0, currentHot);
            configuredHotCap = Math.max(0, configuredHotCap);
            viewDistanceSelect = Math.max(0, viewDistanceSelect);
            distinctConsumers = Math.max(1, distinctConsumers);
        }

        /** Convenience constructor that defaults {@code distinctConsumers} to 1. */
        public RegionDemand(String region,
                             long deficit,
                             double consumptionRatePerTick,
                             int currentHot,
                             int configuredHotCap,
                             int viewDistanceSelect,
                             boolean idleForTenMinutes) {
            // Delegates with distinctConsumers 1, the same floor the compact constructor applies.
            this(region, deficit, consumptionRatePerTick, currentHot,
                    configuredHotCap, viewDistanceSelect, idleForTenMinutes, 1);
        }
    }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        /**
         * Defaults mirror the DEFAULT_* constants. autoTune starts true here, while
         * ComputeBudget.configuredDefault() has it false.
         */
        private boolean autoTune = true;
        private boolean observeOnly = false;
        private boolean regionalTicking = false;
        private boolean tickStalled = false;
        private boolean hardGatePaused = false;
        /**
         * Every signal starts never sampled and minWindowedChunkLoadLatencyMs starts as NaN, so a
         * build with nothing set reports no data rather than zero readings.
         */
        private SampledSignal mspt = SampledSignal.neverSampled();
        private SampledSignal meanTps = SampledSignal.neverSampled();
        private SampledSignal processCpuLoad = SampledSignal.neverSampled();
        private SampledSignal rtpAsyncCpuShare = SampledSignal.neverSampled();
        private SampledSignal postGcTenuredUsedBytes = SampledSignal.neverSampled();
        private long maxHeapBytes = 0L;
        private SampledSignal chunkLoadLatencyMs = SampledSignal.neverSampled();
        private double minWindowedChunkLoadLatencyMs = Double.NaN;
        private int generationInFlight = 0;
        private int totalHeldTickets = 0;
        private long configuredAsyncNanos = DEFAULT_ASYNC_NANOS;
        private long configuredSyncNanos = DEFAULT_SYNC_NANOS;
        private long configuredPeriodTicks = DEFAULT_PERIOD_TICKS;
        private int configuredPromotionsPerTurn = DEFAULT_PROMOTIONS_PER_TURN;
        private int configuredGenerationCap = DEFAULT_GENERATION_CAP;
        private double minTps = DEFAULT_MIN_TPS;
        private double maxMspt = DEFAULT_MAX_MSPT;
        private double maxHeapPercent = DEFAULT_MAX_HEAP_PERCENT;
        /**
         * Insertion-ordered, so build() keeps the order in which regions were added. It is final,
         * so regions(...) clears and refills it instead of swapping it out.
         */
        private final Map<String, RegionDemand> regions = new LinkedHashMap<>();

        public Builder autoTune(boolean v) { this.autoTune = v; return this; }
        public Builder observeOnly(boolean v) { this.observeOnly = v; return this; }
        public Builder regionalTicking(boolean v) { this.regionalTicking = v; return this; }
        public Builder tickStalled(boolean v) { this.tickStalled = v; return this; }
        public Builder hardGatePaused(boolean v) { this.hardGatePaused = v; return this; }
        /**
         * Setters store values as given. Nulls and out-of-range knobs are corrected only when
         * build() runs the compact constructor.
         */
        public Builder mspt(SampledSignal v) { this.mspt = v; return this; }
        public Builder meanTps(SampledSignal v) { this.meanTps = v; return this; }
        public Builder processCpuLoad(SampledSignal v) { this.processCpuLoad = v; return this; }
        public Builder rtpAsyncCpuShare(SampledSignal v) { this.rtpAsyncCpuShare = v; return this; }
        public Builder postGcTenuredUsedBytes(SampledSignal v) { this.postGcTenuredUsedBytes = v; return this; }
        public Builder maxHeapBytes(long v) { this.maxHeapBytes = v; return this; }
        public Builder chunkLoadLatencyMs(SampledSignal v) { this.chunkLoadLatencyMs = v; return this; }
        public Builder minWindowedChunkLoadLatencyMs(double v) { this.minWindowedChunkLoadLatencyMs = v; return this; }
        public Builder generationInFlight(int v) { this.generationInFlight = v; return this; }
        public Builder totalHeldTickets(int v) { this.totalHeldTickets = v; return this; }
        public Builder configuredAsyncNanos(long v) { this.configuredAsyncNanos = v; return this; }
        public Builder configuredSyncNanos(long v) { this.configuredSyncNanos = v; return this; }
        public Builder configuredPeriodTicks(long v) { this.configuredPeriodTicks = v; return this; }
        public Builder configuredPromotionsPerTurn(int v) { this.configuredPromotionsPerTurn = v; return this; }
        public Builder configuredGenerationCap(int v) { this.configuredGenerationCap = v; return this; }
        public Builder minTps(double v) { this.minTps = v; return this; }
        public Builder maxMspt(double v) { this.maxMspt = v; return this; }
        public Builder maxHeapPercent(double v) { this.maxHeapPercent = v; return this; }
        /**
         * Keyed by the demand's own region name. A second demand with the same name replaces the
         * first but keeps its original position, and null demands are ignored.
         */
        public Builder region(RegionDemand d) {
            if (d != null) this.regions.put(d.region(), d);
            return this;
        }
        public Builder regions(Map<String, RegionDemand> map) {
            // Replaces everything added so far, and a null map simply empties it. Keys are used as
            // given and are not compared with each demand's region().
            this.regions.clear();
            if (map != null) this.regions.putAll(map);
            return this;
        }

        public ComputeSignals build() {
            // The constructor copies the region map, so this builder can be changed or reused
            // after build() without affecting the built signals.
            return new ComputeSignals(
                    autoTune,
                    observeOnly,
                    regionalTicking,
                    tickStalled,
                    hardGatePaused,
                    mspt,
                    meanTps,
                    processCpuLoad,
                    rtpAsyncCpuShare,
                    postGcTenuredUsedBytes,
                    maxHeapBytes,
                    chunkLoadLatencyMs,
                    minWindowedChunkLoadLatencyMs,
                    generationInFlight,
                    totalHeldTickets,
                    configuredAsyncNanos,
                    configuredSyncNanos,
                    configuredPeriodTicks,
                    configuredPromotionsPerTurn,
                    configuredGenerationCap,
                    minTps,
                    maxMspt,
                    maxHeapPercent,
                    regions
        );
        }
    }

    public ComputeSignals {
        if (mspt == null) mspt = SampledSignal.neverSampled();
        if (meanTps == null) meanTps = SampledSignal.neverSampled();
        if (processCpuLoad == null) processCpuLoad = SampledSignal.neverSampled();
        if (rtpAsyncCpuShare == null) rtpAsyncCpuShare = SampledSignal.neverSampled();
        if (postGcTenuredUsedBytes == null) postGcTenuredUsedBytes = SampledSignal.neverSampled();
        if (chunkLoadLatencyMs == null) chunkLoadLatencyMs = SampledSignal.neverSampled();
        // Knobs are floored: both times at 1 ms (1,000,000 ns), and period, promotions and
        // generation cap at 1. Example: configuredAsyncNanos 0 becomes 1,000,000 and
        // configuredGenerationCap -2 becomes 1.
        configuredAsyncNanos = Math.max(TimeUnit.MILLISECONDS.toNanos(1L), configuredAsyncNanos);
        configuredSyncNanos = Math.max(TimeUnit.MILLISECONDS.toNanos(1L), configuredSyncNanos);
        configuredPeriodTicks = Math.max(1L, configuredPeriodTicks);
        configuredPromotionsPerTurn = Math.max(1, configuredPromotionsPerTurn);
        configuredGenerationCap = Math.max(1, configuredGenerationCap);
        // Null or empty becomes the shared empty map; otherwise the map becomes an ordered,
        // unmodifiable copy, so later builder changes do not leak in.
        regions = regions == null || regions.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(regions));
    }
}
