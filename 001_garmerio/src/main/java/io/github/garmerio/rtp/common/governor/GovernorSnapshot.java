/*
 * Holds one immutable view of the governor's state: the configured and effective value of each
 * knob, each with its GovernorReason, plus per-region maps and consumer-cost diagnostics. The
 * compact constructor normalizes every input, so readers never see a null scalar reason, an
 * invalid P99 cost, a null or mutable map, or a mutable list. A shorter constructor fills the
 * consumer-cost fields with neutral values and derives refill shares from the attributed planned
 * rates. fromBudget builds a snapshot from a ComputeBudget alone and gives fixed values to the
 * diagnostics a budget doesn't carry. EMPTY is fromBudget applied to the configured default
 * budget.
 */
package io.github.garmerio.rtp.common.governor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Component order is the canonical constructor's parameter order. The secondary constructor and
 * fromBudget both pass arguments by position, so adding or reordering a component must be mirrored
 * in both, or values shift silently between same-typed fields.
 */
public record GovernorSnapshot(boolean autoTune,
                               boolean observeOnly,
                               long configuredPeriodTicks,
                               long effectivePeriodTicks,
                               GovernorReason periodReason,
                               long configuredAsyncBudgetMs,
                               long effectiveAsyncBudgetMs,
                               GovernorReason asyncReason,
                               long configuredSyncBudgetMs,
                               long effectiveSyncBudgetMs,
                               GovernorReason syncReason,
                               int configuredPromotionsPerTurn,
                               int effectivePromotionsPerTurn,
                               GovernorReason promotionsReason,
                               int configuredGenerationCap,
                               int effectiveGenerationCap,
                               GovernorReason generationReason,
                               Map<String, Integer> regionHotCaps,
                               Map<String, Integer> regionConfiguredHotCaps,
                               Map<String, GovernorReason> regionHotCapReasons,
                               Map<String, Integer> regionUnitsPerTurn,
                               Map<String, Long> breachesTotal,
                               int staleSignals,
                               int regionalInflightCount,
                               int regionalInflightCeiling,
                               double rtpBgTickMs,
                               double chunkMemoryEstimateBytes,
                               long evaluationsTotal,
                               long constrainedEvaluationsTotal,
                               double maxConsumerSkewRatio,
                               Map<String, Integer> regionDistinctConsumers,
                               Map<String, Double> wouldBeAttributedPlannedRates,
                               double consumerCostP99Ms,
                               Map<String, Double> regionRefillShares,
                               List<ConsumerLedger.ConsumerCostEntry> topConsumers) {
    // Built during static initialization through fromBudget and the canonical constructor, so it
    // carries the default configuration's values, not all-zero ones.
    public static final GovernorSnapshot EMPTY = fromBudget(ComputeBudget.configuredDefault());

    public GovernorSnapshot {
        // A null reason defaults to CONFIGURED, so display code can call displayName on any scalar
        // reason without a null check.
        if (periodReason == null) periodReason = GovernorReason.CONFIGURED;
        if (asyncReason == null) asyncReason = GovernorReason.CONFIGURED;
        if (syncReason == null) syncReason = GovernorReason.CONFIGURED;
        if (promotionsReason == null) promotionsReason = GovernorReason.CONFIGURED;
        if (generationReason == null) generationReason = GovernorReason.CONFIGURED;
        // Clamps NaN, infinite or negative P99 cost to 0.0; for example, -3.5 and NaN both become
        // 0.0, while 12.0 is kept.
        if (Double.isNaN(consumerCostP99Ms) || Double.isInfinite(consumerCostP99Ms) || consumerCostP99Ms < 0.0) {
            consumerCostP99Ms = 0.0;
        }
        // Every map goes through copyMap, so later changes to the caller's maps don't reach the
        // snapshot and readers can't modify it.
        regionHotCaps = copyMap(regionHotCaps);
        regionConfiguredHotCaps = copyMap(regionConfiguredHotCaps);
        regionHotCapReasons = copyMap(regionHotCapReasons);
        regionUnitsPerTurn = copyMap(regionUnitsPerTurn);
        breachesTotal = copyMap(breachesTotal);
        regionDistinctConsumers = copyMap(regionDistinctConsumers);
        wouldBeAttributedPlannedRates = copyMap(wouldBeAttributedPlannedRates);
        regionRefillShares = copyMap(regionRefillShares);
        // The list gets the same treatment: null or empty becomes the shared empty list, and
        // anything else becomes an unmodifiable copy in the same order.
        topConsumers = (topConsumers == null || topConsumers.isEmpty())
                ? Collections.emptyList()
                : Collections.unmodifiableList(new java.util.ArrayList<>(topConsumers));
    }

    /**
     * Constructor without the consumer-cost fields; delegates to the canonical constructor with
     * {@code consumerCostP99Ms = 0.0}, {@code topConsumers = emptyList()} and
     * {@code regionRefillShares} computed from {@code wouldBeAttributedPlannedRates} via
     * {@link ConsumerLedger#computeRegionRefillShares}.
     */
    public GovernorSnapshot(boolean autoTune, boolean observeOnly, long configuredPeriodTicks,
                            long effectivePeriodTicks, GovernorReason periodReason,
                            long configuredAsyncBudgetMs, long effectiveAsyncBudgetMs, GovernorReason asyncReason,
                            long configuredSyncBudgetMs, long effectiveSyncBudgetMs, GovernorReason syncReason,
                            int configuredPromotionsPerTurn, int effectivePromotionsPerTurn,
                            GovernorReason promotionsReason,
                            int configuredGenerationCap, int effectiveGenerationCap, GovernorReason generationReason,
                            Map<String, Integer> regionHotCaps, Map<String, Integer> regionConfiguredHotCaps,
                            Map<String, GovernorReason> regionHotCapReasons,
                            Map<String, Integer> regionUnitsPerTurn,
                            Map<String, Long> breachesTotal, int staleSignals,
                            int regionalInflightCount, int regionalInflightCeiling,
                            double rtpBgTickMs, double chunkMemoryEstimateBytes,
                            long evaluationsTotal, long constrainedEvaluationsTotal,
                            double maxConsumerSkewRatio, Map<String, Integer> regionDistinctConsumers,
                            Map<String, Double> wouldBeAttributedPlannedRates) {
        // Unlike fromBudget, shares here come from the attributed planned rates passed in, not
        // from a budget's regionPlannedRates; the canonical constructor then copies the resulting
        // map.
        this(autoTune, observeOnly, configuredPeriodTicks, effectivePeriodTicks, periodReason,
                configuredAsyncBudgetMs, effectiveAsyncBudgetMs, asyncReason,
                configuredSyncBudgetMs, effectiveSyncBudgetMs, syncReason,
                configuredPromotionsPerTurn, effectivePromotionsPerTurn, promotionsReason,
                configuredGenerationCap, effectiveGenerationCap, generationReason,
                regionHotCaps, regionConfiguredHotCaps, regionHotCapReasons,
                regionUnitsPerTurn,
                breachesTotal, staleSignals, regionalInflightCount, regionalInflightCeiling,
                rtpBgTickMs, chunkMemoryEstimateBytes,
                evaluationsTotal, constrainedEvaluationsTotal, maxConsumerSkewRatio, regionDistinctConsumers,
                wouldBeAttributedPlannedRates,
                0.0,
                ConsumerLedger.computeRegionRefillShares(wouldBeAttributedPlannedRates),
                Collections.emptyList());
    }

    // Copies into a LinkedHashMap so iteration keeps the source map's order. Null and empty both
    // become the shared immutable empty map. The copy is shallow, so keys and values are shared
    // with the source.
    private static <K, V> Map<K, V> copyMap(Map<K, V> map) {
        return (map == null || map.isEmpty())
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public static GovernorSnapshot fromBudget(ComputeBudget budget) {
        // A null budget falls back to the configured default, so fromBudget always returns a
        // snapshot.
        ComputeBudget safe = budget != null ? budget : ComputeBudget.configuredDefault();
        // Budget times are in nanoseconds and become whole milliseconds by truncation; for
        // example, 2_999_999 ns becomes 2 ms. Values a budget doesn't carry are fixed: no
        // breaches, zero stale signals and in-flight count, an in-flight ceiling of 2, a chunk
        // memory estimate of 262_144, zero evaluation counters, a skew ratio of 1.0, empty
        // consumer maps and an empty top-consumer list.
        return new GovernorSnapshot(
                safe.autoTune(),
                safe.observeOnly(),
                safe.configuredPeriodTicks(),
                safe.effectivePeriodTicks(),
                safe.periodReason(),
                TimeUnit.NANOSECONDS.toMillis(safe.configuredAsyncNanos()),
                TimeUnit.NANOSECONDS.toMillis(safe.effectiveAsyncNanos()),
                safe.asyncReason(),
                TimeUnit.NANOSECONDS.toMillis(safe.configuredSyncNanos()),
                TimeUnit.NANOSECONDS.toMillis(safe.effectiveSyncNanos()),
                safe.syncReason(),
                safe.configuredPromotionsPerTurn(),
                safe.effectivePromotionsPerTurn(),
                safe.promotionsReason(),
                safe.configuredGenerationCap(),
                safe.effectiveGenerationCap(),
                safe.generationReason(),
                safe.regionHotCaps(),
                safe.regionConfiguredHotCaps(),
                safe.regionHotCapReasons(),
                safe.regionUnitsPerTurn(),
                Collections.emptyMap(),
                0,
                0,
                2,
                0d,
                262_144d,
                0L,
                0L,
                1.0d,
                Collections.emptyMap(),
                Collections.emptyMap(),
                0.0,
                ConsumerLedger.computeRegionRefillShares(safe.regionPlannedRates()),
                Collections.emptyList()
        );
    }

    public double constrainedEvaluationShare() {
        // Zero or negative totals return 0.0 instead of dividing by zero or producing a negative
        // share.
        if (evaluationsTotal <= 0L) {
            return 0.0;
        }
        // Clamped to [0, 1]. Example: 30 constrained out of 120 gives 0.25, and 150 out of 120
        // gives 1.0.
        return Math.min(1.0, Math.max(0.0, (double) constrainedEvaluationsTotal / evaluationsTotal));
    }

}
