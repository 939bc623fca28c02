/*
 * Packages one round of the governor's decisions for the scheduler's loops. For each knob (async
 * time, sync time, period, promotions per turn, generation cap) it holds the configured value, the
 * governor's effective value and a reason, plus per-region maps and a region-share allocation
 * snapshot. The compact constructor fills null reasons with CONFIGURED and a null snapshot with
 * EMPTY, and freezes every map as an ordered, unmodifiable copy, so an instance never changes
 * after construction. The applied accessors first ask isActuating(): effective values win only
 * when autoTune is on and observeOnly is off. The observed* accessors skip that check, so the
 * governor's view stays readable while it is not applied.
 */
package io.github.garmerio.rtp.common.governor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The per-loop compute budget the scheduler hands to its loops.
 * Field meanings:
 * <ul>
 *   <li>{@code effectiveXxxNanos} is the governor's time budget, in nanoseconds.</li>
 *   <li>{@code effectivePeriodTicks} is the governor's scheduling cadence.</li>
 *   <li>{@code effectivePromotionsPerTurn} caps one promotion turn.</li>
 *   <li>{@code effectiveGenerationCap} is the concurrent generation permit cap.</li>
 *   <li>{@code regionUnitsPerTurn} is the per-region admitted-unit view.</li>
 *   <li>{@code softCpuTargetMs} is the policy CPU target, bounded by
 *       {@link #DEFAULT_PREFILTER_KNEE_MS} in {@link #cpuTarget()}.</li>
 * </ul>
 *
 * <p>When {@link #autoTune} is {@code false} OR {@link #observeOnly} is
 * {@code true}, the background accessors return the configured baseline.
 */
public record ComputeBudget(boolean autoTune,
                            boolean observeOnly,
                            long configuredAsyncNanos,
                            long effectiveAsyncNanos,
                            io.github.garmerio.rtp.common.governor.GovernorReason asyncReason,
                            long configuredSyncNanos,
                            long effectiveSyncNanos,
                            io.github.garmerio.rtp.common.governor.GovernorReason syncReason,
                            long configuredPeriodTicks,
                            long effectivePeriodTicks,
                            io.github.garmerio.rtp.common.governor.GovernorReason periodReason,
                            int configuredPromotionsPerTurn,
                            int effectivePromotionsPerTurn,
                            io.github.garmerio.rtp.common.governor.GovernorReason promotionsReason,
                            int configuredGenerationCap,
                            int effectiveGenerationCap,
                            io.github.garmerio.rtp.common.governor.GovernorReason generationReason,
                            double softCpuTargetMs,
                            double cpuHeadroomMs,
                            double targetUnitRate,
                            Map<String, Integer> regionUnitsPerTurn,
                            Map<String, Integer> regionHotCaps,
                            Map<String, Integer> regionConfiguredHotCaps,
                            Map<String, io.github.garmerio.rtp.common.governor.GovernorReason> regionHotCapReasons,
                            Map<String, Double> regionPlannedRates,
                            Map<String, Double> regionCredits,
                            Map<String, Double> regionCreditCaps,
                            io.github.garmerio.rtp.common.governor.RegionShareAllocator.AllocationSnapshot foliaRegionAllocation) {

    // Upper bound for cpuTarget(). The result is never above 35 ms, and 35 is also what is
    // returned whenever actuation is off or the soft target is unusable.
    public static final double DEFAULT_PREFILTER_KNEE_MS = 35.0D;

    // Compact canonical constructor. It runs for every instance, including those built by the
    // shorter constructor and by withFoliaRegionAllocation, so the accessors can read reasons, the
    // snapshot and all maps without null checks.
    public ComputeBudget {
        // A missing reason for any knob reads as CONFIGURED, the same default hotCapReason uses
        // for regions.
        if (asyncReason == null) asyncReason = io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED;
        if (syncReason == null) syncReason = io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED;
        if (periodReason == null) periodReason = io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED;
        if (promotionsReason == null) promotionsReason = io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED;
        if (generationReason == null) generationReason = io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED;
        if (foliaRegionAllocation == null) foliaRegionAllocation = io.github.garmerio.rtp.common.governor.RegionShareAllocator.AllocationSnapshot.EMPTY;
        // Each map is copied into a LinkedHashMap, which keeps the caller's iteration order, and
        // then wrapped unmodifiable. Later changes to the caller's map therefore never reach this
        // record.
        regionUnitsPerTurn = copyMap(regionUnitsPerTurn);
        regionHotCaps = copyMap(regionHotCaps);
        regionConfiguredHotCaps = copyMap(regionConfiguredHotCaps);
        regionHotCapReasons = copyMap(regionHotCapReasons);
        regionPlannedRates = copyMap(regionPlannedRates);
        regionCredits = copyMap(regionCredits);
        regionCreditCaps = copyMap(regionCreditCaps);
    }

    // Null and empty inputs both collapse to the shared empty map, so callers may pass either. A
    // non-empty map yields a fresh insertion-ordered copy that rejects writes.
    private static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        if (map == null || map.isEmpty()) return Collections.emptyMap();
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    // Constructor for callers that have no region-share allocation. It delegates with the EMPTY
    // snapshot, and the compact constructor still runs on every argument.
    public ComputeBudget(boolean autoTune,
                          boolean observeOnly,
                          long configuredAsyncNanos,
                          long effectiveAsyncNanos,
                          io.github.garmerio.rtp.common.governor.GovernorReason asyncReason,
                          long configuredSyncNanos,
                          long effectiveSyncNanos,
                          io.github.garmerio.rtp.common.governor.GovernorReason syncReason,
                          long configuredPeriodTicks,
                          long effectivePeriodTicks,
                          io.github.garmerio.rtp.common.governor.GovernorReason periodReason,
                          int configuredPromotionsPerTurn,
                          int effectivePromotionsPerTurn,
                          io.github.garmerio.rtp.common.governor.GovernorReason promotionsReason,
                          int configuredGenerationCap,
                          int effectiveGenerationCap,
                          io.github.garmerio.rtp.common.governor.GovernorReason generationReason,
                          double softCpuTargetMs,
                          double cpuHeadroomMs,
                          double targetUnitRate,
                          Map<String, Integer> regionUnitsPerTurn,
                          Map<String, Integer> regionHotCaps,
                          Map<String, Integer> regionConfiguredHotCaps,
                          Map<String, io.github.garmerio.rtp.common.governor.GovernorReason> regionHotCapReasons,
                          Map<String, Double> regionPlannedRates,
                          Map<String, Double> regionCredits,
                          Map<String, Double> regionCreditCaps) {
        this(autoTune, observeOnly,
                configuredAsyncNanos, effectiveAsyncNanos, asyncReason,
                configuredSyncNanos, effectiveSyncNanos, syncReason,
                configuredPeriodTicks, effectivePeriodTicks, periodReason,
                configuredPromotionsPerTurn, effectivePromotionsPerTurn, promotionsReason,
                configuredGenerationCap, effectiveGenerationCap, generationReason,
                softCpuTargetMs, cpuHeadroomMs, targetUnitRate,
                regionUnitsPerTurn, regionHotCaps, regionConfiguredHotCaps, regionHotCapReasons,
                regionPlannedRates, regionCredits, regionCreditCaps,
                io.github.garmerio.rtp.common.governor.RegionShareAllocator.AllocationSnapshot.EMPTY);
    }

    /**
     * Default budget served out when the governor has not yet produced a
     * tick of evidence. Equivalent to the configured defaults with
     * auto-tune off.
     */
    public static ComputeBudget configuredDefault() {
        // Configured and effective values are identical and every reason is CONFIGURED, so the
        // served numbers are the same whether or not the budget actuates. Because autoTune is
        // false, cpuTarget() returns 35 rather than the stored 36, and unitsPerTurn returns
        // Integer.MAX_VALUE for every region. cpuHeadroomMs is NaN and every region map is empty.
        return new ComputeBudget(
                false,
                false,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_ASYNC_NANOS,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_ASYNC_NANOS,
                io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_SYNC_NANOS,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_SYNC_NANOS,
                io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_PERIOD_TICKS,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_PERIOD_TICKS,
                io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_PROMOTIONS_PER_TURN,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_PROMOTIONS_PER_TURN,
                io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_GENERATION_CAP,
                io.github.garmerio.rtp.common.governor.ComputeSignals.DEFAULT_GENERATION_CAP,
                io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED,
                36.0D,
                Double.NaN,
                0.0,
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptyMap()
        );
    }

    /**
     * True when the budget should actively differ from configured
     * defaults — i.e. autoTune is on and observeOnly is off.
     */
    public boolean isActuating() {
        // Gate for every applied accessor below. Example: autoTune true with observeOnly true
        // gives false, so the governor's numbers are carried but the configured ones are served.
        return autoTune && !observeOnly;
    }

    public long backgroundAsyncNanos() {
        // Serves the effective value only while actuating, otherwise the configured one. The next
        // four accessors follow the same pattern for sync time, period, promotions and generation
        // cap.
        return isActuating() ? effectiveAsyncNanos : configuredAsyncNanos;
    }

    public long backgroundSyncNanos() {
        return isActuating() ? effectiveSyncNanos : configuredSyncNanos;
    }

    public long backgroundPeriodTicks() {
        return isActuating() ? effectivePeriodTicks : configuredPeriodTicks;
    }

    public int promotionsPerTurn() {
        return isActuating() ? effectivePromotionsPerTurn : configuredPromotionsPerTurn;
    }

    public int generationCap() {
        return isActuating() ? effectiveGenerationCap : configuredGenerationCap;
    }

    public double cpuTarget() {
        // Falls back to the knee when actuation is off or the soft target is NaN, zero or
        // negative; otherwise the smaller of the two wins. Examples: soft 50 gives 35, soft 20
        // gives 20, soft -1 gives 35, and positive infinity gives 35 through Math.min.
        if (!isActuating() || Double.isNaN(softCpuTargetMs) || softCpuTargetMs <= 0.0D) {
            return DEFAULT_PREFILTER_KNEE_MS;
        }
        return Math.min(DEFAULT_PREFILTER_KNEE_MS, softCpuTargetMs);
    }

    public int unitsPerTurn(String region) {
        // When not actuating there is no per-region limit, hence Integer.MAX_VALUE. While
        // actuating, a null or unlisted region gets 0 units per turn, so only regions present in
        // regionUnitsPerTurn receive any.
        if (!isActuating()) return Integer.MAX_VALUE;
        if (region == null) return 0;
        Integer u = regionUnitsPerTurn.get(region);
        return u != null ? u : 0;
    }

    // Reads the planned units regardless of actuation. Unlike unitsPerTurn, it returns 0 rather
    // than Integer.MAX_VALUE for an unlisted region when auto-tune is off or observe-only is on.
    public int observedUnitsPerTurn(String region) {
        if (region == null) return 0;
        Integer u = regionUnitsPerTurn.get(region);
        return u != null ? u : 0;
    }

    /**
     * Resolves the per-region hot cap: the governor's cap when one is present,
     * otherwise the configured cap. Returns the configured cap when actuation is off.
     */
    public int hotCap(String region) {
        // A null region always yields 0, and so does a region found in neither map.
        if (region == null) return 0;
        if (!isActuating()) return regionConfiguredHotCaps.getOrDefault(region, 0);
        Integer cap = regionHotCaps.get(region);
        if (cap != null) return cap;
        return regionConfiguredHotCaps.getOrDefault(region, 0);
    }

    /**
     * Config-bounded hot cap: the policy-computed cap can only lower the
     * configured fallback, never raise it.
     */
    public int hotCap(String region, int configuredFallback) {
        // The fallback is clamped at zero first, so a negative argument never comes back out.
        // Example: fallback 10 with governor cap 4 gives 4; with cap 15 gives 10; with no cap, or
        // while not actuating, gives 10; fallback -3 gives 0.
        if (!isActuating() || region == null) return Math.max(0, configuredFallback);
        Integer cap = regionHotCaps.get(region);
        if (cap == null) return Math.max(0, configuredFallback);
        return Math.min(Math.max(0, configuredFallback), cap.intValue());
    }

    // Same lookup order as hotCap(region) but ignores actuation: the governor's cap if present,
    // else the configured cap, else 0.
    public int observedHotCap(String region) {
        if (region == null) return 0;
        Integer cap = regionHotCaps.get(region);
        return cap != null ? cap : regionConfiguredHotCaps.getOrDefault(region, 0);
    }

    public io.github.garmerio.rtp.common.governor.GovernorReason hotCapReason(String region) {
        // Null or unlisted regions report CONFIGURED, matching the constructor's default for null
        // knob reasons.
        if (region == null) return io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED;
        return regionHotCapReasons.getOrDefault(region, io.github.garmerio.rtp.common.governor.GovernorReason.CONFIGURED);
    }

    public double plannedRate(String region) {
        // Missing or null regions read as a planned rate of 0, and credit(region) does the same
        // for credit.
        if (region == null) return 0.0D;
        return regionPlannedRates.getOrDefault(region, 0.0D);
    }

    public double credit(String region) {
        if (region == null) return 0.0D;
        return regionCredits.getOrDefault(region, 0.0D);
    }

    public double creditCap(String region) {
        // Unlike rate and credit, the credit cap defaults to 1.0 rather than 0 for null or
        // unlisted regions.
        if (region == null) return 1.0D;
        return regionCreditCaps.getOrDefault(region, 1.0D);
    }

    public ComputeBudget withFoliaRegionAllocation(
            io.github.garmerio.rtp.common.governor.RegionShareAllocator.AllocationSnapshot allocation) {
        // Returns a copy with only the allocation snapshot replaced. All maps pass through the
        // compact constructor again and are recopied, and a null allocation becomes EMPTY.
        return new ComputeBudget(
                autoTune,
                observeOnly,
                configuredAsyncNanos,
                effectiveAsyncNanos,
                asyncReason,
                configuredSyncNanos,
                effectiveSyncNanos,
                syncReason,
                configuredPeriodTicks,
                effectivePeriodTicks,
                periodReason,
                configuredPromotionsPerTurn,
                effectivePromotionsPerTurn,
                promotionsReason,
                configuredGenerationCap,
                effectiveGenerationCap,
                generationReason,
                softCpuTargetMs,
                cpuHeadroomMs,
                targetUnitRate,
                regionUnitsPerTurn,
                regionHotCaps,
                regionConfiguredHotCaps,
                regionHotCapReasons,
                regionPlannedRates,
                regionCredits,
                regionCreditCaps,
                allocation
        );
    }

    public io.github.garmerio.rtp.common.governor.RegionShareAllocator.RegionSteeringWeight regionWeight(
            String groupId,
            boolean permitsSaturated) {
        // Returns weights of 1.0 for all three components when not actuating or when the snapshot
        // has no groups. Otherwise the snapshot computes the weight for groupId, taking
        // permitsSaturated into account.
        if (!isActuating() || foliaRegionAllocation == null || foliaRegionAllocation.groups().isEmpty()) {
            return new io.github.garmerio.rtp.common.governor.RegionShareAllocator.RegionSteeringWeight(1.0D, 1.0D, 1.0D);
        }
        return foliaRegionAllocation.steeringWeightForGroup(groupId, permitsSaturated);
    }
}
