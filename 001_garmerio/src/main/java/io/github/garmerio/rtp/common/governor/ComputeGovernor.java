/*
 * Turns sampled runtime signals (tick time or TPS, process CPU, post-GC heap, chunk-load latency
 * and per-region demand) into an immutable ComputeBudget. The budget holds async and sync
 * nanosecond budgets, promotions per turn, a generation cap, per-region planned unit rates,
 * credits and hot caps. A single static active instance is read on hot paths, and maybeEvaluate
 * runs evaluate at most once per 250 ms, publishing each new budget through a volatile field.
 * Between evaluations, callers feed measured costs back through recordTurnUnitCosts,
 * recordPromotionTickCost and the begin/end span and pulse methods, which update EWMA estimators
 * and the debt counters. debitRegionUnits spends region credit and republishes a copy of the
 * budget, while accrueCredits refills credit from elapsed ticks at each region's planned rate.
 */
package io.github.garmerio.rtp.common.governor;

import io.github.garmerio.rtp.common.predict.AimdLimiter;
import io.github.garmerio.rtp.common.predict.EwmaEstimator;
import io.github.garmerio.rtp.common.predict.EwmaLinearFit;
import io.github.garmerio.rtp.common.predict.WaterFillingAllocator;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Shared runtime authority for tick/async budgets and adaptive unit credits.
 *
 * <p>Signals are supplied through a {@link SignalSource}.</p>
 */
public final class ComputeGovernor {
    /**
     * Read only by isObservePropertyEnabled through Boolean.getBoolean, so only the exact text
     * "true" (ignoring case) enables it.
     */
    public static final String OBSERVE_PROPERTY = "rtp.governor.observe";

    /**
     * Minimum spacing between full evaluations; maybeEvaluate compares against the nanosecond form
     * on the next line.
     */
    public static final long EVAL_INTERVAL_MS = 250;
    public static final long EVAL_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(EVAL_INTERVAL_MS);
    /**
     * Shared cooldown for evaluation-failure warnings and for repeated non-configured
     * knob-transition logs, tracked separately per knob.
     */
    public static final long LOG_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(60);
    public static final long FLOOR_WARNING_NANOS = TimeUnit.MINUTES.toNanos(10);
    public static final long STALE_WARNING_NANOS = TimeUnit.SECONDS.toNanos(60);
    /**
     * Passed to the memory slope fit as its exclusion span; hot-cap contractions call
     * recordExclusionEvent so that the fit can set aside the samples that follow them.
     */
    public static final long CONTRACTION_EXCLUSION_NANOS = TimeUnit.SECONDS.toNanos(60);
    /**
     * Window length of the windowed OLS slope that estimates bytes per held chunk.
     */
    public static final long MEMORY_FIT_WINDOW_NANOS = TimeUnit.MINUTES.toNanos(10);
    /**
     * One tick is 50 ms, which converts the wall-clock gap between evaluations into ticks for
     * credit accrual: a 500 ms gap accrues 10 ticks of planned rate.
     */
    public static final long NANOS_PER_TICK = TimeUnit.MILLISECONDS.toNanos(50);
    /**
     * Floor for the async and sync limiters, lowered to the configured value when that is under 1
     * ms, so a 0.5 ms configuration gets a 0.5 ms floor.
     */
    public static final long ONE_MS_NANOS = TimeUnit.MILLISECONDS.toNanos(1);
    /**
     * Default per-chunk memory prior, used when the caller gives none; the constructor raises any
     * prior below 1024 bytes to 1024.
     */
    public static final double DEFAULT_CHUNK_MEMORY_PRIOR_BYTES = 256.0 * 1024.0; // 256 KiB
    public static final double HEADROOM_SAFETY_FACTOR = 0.5;
    /**
     * Margin on the planned async budget: 1.25 times ceil(rStar) times the per-unit async cost, so
     * rStar 1.5 with a 2 ms unit cost gives 5 ms.
     */
    public static final double ASYNC_PLAN_MARGIN = 1.25;
    /**
     * Process CPU load above 0.9 on a fresh sample counts toward the two-evaluation breach streak.
     */
    public static final double PROCESS_CPU_SOFT_TARGET = 0.9;
    /**
     * High process CPU counts only when RTP's share of async CPU is fresh and at least 0.1, or has
     * never been sampled, so load from other work does not throttle RTP.
     */
    public static final double MIN_RTP_ASYNC_CPU_SHARE = 0.1;
    /** Minimum smoothing horizon, in ticks, for deficit-based dispatch weights. */
    public static final long DEFICIT_SMOOTHING_MIN_TICKS = 600;

    /**
     * Starts with no signal source, so maybeEvaluate keeps returning the configured default budget
     * until a source is set or another governor is installed.
     */
    private static volatile ComputeGovernor active = new ComputeGovernor();

    @NotNull
    public static ComputeGovernor active() {
        return active;
    }

    /**
     * Null is ignored, so the active governor is never null.
     */
    public static void setActive(ComputeGovernor governor) {
        if (governor != null) {
            ComputeGovernor.active = governor;
        }
    }

    /**
     * Canonical hot-path accessor: returns the currently-active governor's
     * {@link ComputeBudget} snapshot.
     */
    public static ComputeBudget currentBudget() {
        // One volatile read of the active governor, then one of its budget; callers receive a
        // whole immutable snapshot rather than fields from two different evaluations.
        return active.budget();
    }

    /**
     * Returns {@code true} if the system property enabling governor diagnostics
     * ({@value #OBSERVE_PROPERTY}) is set to {@code "true"}.
     */
    public static boolean isObservePropertyEnabled() {
        return Boolean.getBoolean(OBSERVE_PROPERTY);
    }

    /**
     * Volatile so that setSignalSource takes effect on the next maybeEvaluate from any thread.
     */
    private volatile SignalSource signalSource;
    /**
     * Replaced as a whole by evaluate, debitRegionUnits and reset, never mutated in place; readers
     * see one consistent budget.
     */
    private volatile ComputeBudget currentBudget = ComputeBudget.configuredDefault();
    /**
     * Set at the start of every evaluate, including the disabled path; null until the first
     * evaluation or after reset, which useConsumerAttribution treats as attribution on.
     */
    private volatile ComputeSignals lastSignals;
    /**
     * Null means no override; a boxed Boolean is used so that null can mean automatic selection.
     */
    private volatile Boolean useConsumerAttributionOverride = null;

    private final ConsumerLedger consumerLedger = new ConsumerLedger();

    /**
     * Per-region carry-over between evaluations. Records are immutable and replaced through put on
     * every change; the hot limiter reference is carried into each replacement so its state
     * persists. Entries are removed only by reset.
     */
    private record RegionState(
            double credit,
            double plannedRate,
            double creditCap,
            int publishedHotCap,
            AimdLimiter hotLimiter
    ) {
    }

    /**
     * Long.MIN_VALUE marks "never", so the first maybeEvaluate always runs and the first evaluate
     * accrues no credit.
     */
    private final AtomicLong lastEvalNanos = new AtomicLong(Long.MIN_VALUE);
    private final AtomicLong lastCreditUpdateNanos = new AtomicLong(Long.MIN_VALUE);
    /** Timestamp of the last logged evaluation failure, for throttling log spam. */
    private final AtomicLong lastEvalFailureLogNanos = new AtomicLong(Long.MIN_VALUE);
    /** Monotonic counter of evaluation failures seen by maybeEvaluate. */
    private final AtomicLong evaluationFailures = new AtomicLong(0L);
    /** Message from the most recent evaluation failure, or "" if none. */
    private final AtomicReference<String> lastFailureMessage = new AtomicReference<>("");

    /** Async debt: nanoseconds of background-async work spent above the configured budget. */
    private final AtomicLong asyncDebtNanos = new AtomicLong(0L);
    /** Sync debt: nanoseconds of RTP-owned tick-work spent above the sync budget. */
    private final AtomicLong syncDebtNanos = new AtomicLong(0L);

    /**
     * Learns the per-unit async cost from recordTurnUnitCosts samples, each floored at 1 µs.
     */
    private final EwmaEstimator deltaTAsync = EwmaEstimator.ofAlpha(0.10);
    /**
     * Per-unit tick cost, fed by recordPromotionTickCost and by the promotion share in
     * recordTurnUnitCosts; resolveDeltaTTickNanos treats NaN or negative as 0.
     */
    private final EwmaEstimator deltaTTick = EwmaEstimator.ofAlpha(0.10, 0.0);
    /**
     * Per-promotion tick cost, used to size promotions per turn and to derive per-unit tick
     * samples.
     */
    private final EwmaEstimator deltaTProm = EwmaEstimator.ofAlpha(0.10);
    /**
     * Learns the async time left before the pulse deadline from beginBackgroundAsyncPhase;
     * evaluate reads it to cap the async unit rate.
     */
    private final EwmaEstimator bgAsyncRemainder = EwmaEstimator.ofAlpha(0.10);
    /**
     * Background tick milliseconds spent by RTP, which computeCpuHeadroomMs subtracts from MSPT so
     * RTP's own work does not shrink its headroom.
     */
    private final EwmaEstimator rtpBgTickMs = EwmaEstimator.ofAlpha(0.10, 0.0);
    /**
     * Read only as a lower bound on chunks per unit in computeHotCaps and cleared in reset;
     * nothing here records samples into it.
     */
    private final EwmaEstimator chunksPerEntry = EwmaEstimator.ofAlpha(0.10, 1.0);
    private final double chunkMemoryPriorBytes;
    /**
     * Bytes-per-held-ticket slope, fitted from post-GC tenured samples against held ticket counts
     * over a ten-minute window.
     */
    private final EwmaLinearFit.WindowedOlsSlope chunkMemorySlope;

    /**
     * Published limits for async nanos, sync nanos, generation cap and a heap scale factor; the
     * bounds of the first three are refreshed from configuration on each evaluate.
     */
    private final AimdLimiter asyncLimiter;
    private final AimdLimiter syncLimiter;
    private final AimdLimiter generationLimiter;
    private final AimdLimiter hotScaleLimiter;

    /**
     * Last CPU headroom in ms stored as raw double bits (NaN when none), reused while MSPT is
     * stale.
     */
    private final AtomicLong lastBCpuBits = new AtomicLong(Double.doubleToRawLongBits(Double.NaN));
    /**
     * Consecutive evaluations with high process CPU; a breach needs two in a row, so one spike is
     * ignored.
     */
    private final AtomicInteger consecutiveProcCpuHigh = new AtomicInteger(0);
    /**
     * Set after an idle evaluation so that when demand returns, the first async increase is
     * applied at once instead of going through the 10% hysteresis.
     */
    private final AtomicBoolean asyncWasIdle = new AtomicBoolean(false);
    /** Tracks the last published async target nanos; seeded from configured default. */
    private final AtomicLong publishedAsyncNanos = new AtomicLong(ComputeSignals.DEFAULT_ASYNC_NANOS);

    /**
     * Keyed by region name; evaluate, accrueCredits, debitRegionUnits and computeHotCaps each
     * replace whole records.
     */
    private final ConcurrentHashMap<String, RegionState> regionStates = new ConcurrentHashMap<>();
    /** Async duration from turns without completed units; carried into the next completed unit sample. */
    private final ConcurrentHashMap<String, AtomicLong> turnAsyncCarryNanos = new ConcurrentHashMap<>();
    /**
     * Last logged reason per knob; a missing key counts as CONFIGURED, so the first configured
     * state is never logged.
     */
    private final ConcurrentHashMap<String, GovernorReason> lastLoggedReason = new ConcurrentHashMap<>();
    /**
     * Time of the last non-configured log per knob, for the per-knob cooldown.
     */
    private final ConcurrentHashMap<String, Long> lastLogTimeNanos = new ConcurrentHashMap<>();
    /**
     * Updated with merge and never decremented except by reset.
     */
    private final ConcurrentHashMap<String, Long> breachCountsBySignal = new ConcurrentHashMap<>();

    // ---- Observability counters ----------------------------------------------------------

    private final AtomicLong evaluationsTotal = new AtomicLong(0L);
    /**
     * Counts evaluations where rStar fell short of total deliverable demand by more than 1e-9.
     */
    private final AtomicLong constrainedEvaluationsTotal = new AtomicLong(0L);
    /** Max ratio of consumer counts observed across regions with demand under saturation. */
    private final AtomicLong maxConsumerSkewBits = new AtomicLong(Double.doubleToRawLongBits(1.0));

    /**
     * Replaced by evaluate with unmodifiable maps, so snapshot can hand them out directly.
     */
    private volatile java.util.Map<String, Integer> lastDistinctConsumers = Collections.emptyMap();
    private volatile java.util.Map<String, Double> lastWouldBeAttributedRates = Collections.emptyMap();

    public ComputeGovernor() {
        this(null, DEFAULT_CHUNK_MEMORY_PRIOR_BYTES);
    }

    public ComputeGovernor(SignalSource signalSource) {
        this(signalSource, DEFAULT_CHUNK_MEMORY_PRIOR_BYTES);
    }

    /**
     * The prior is floored at 1024 bytes, so 0 or a negative value becomes 1024. The same prior,
     * and four times the prior, are passed to the slope fit.
     */
    public ComputeGovernor(SignalSource signalSource, double chunkMemoryPriorBytes) {
        this.signalSource = signalSource;
        this.chunkMemoryPriorBytes = Math.max(1024.0, chunkMemoryPriorBytes);
        this.chunkMemorySlope = new EwmaLinearFit.WindowedOlsSlope(
                MEMORY_FIT_WINDOW_NANOS,
                CONTRACTION_EXCLUSION_NANOS,
                20,
                0.25,
                this.chunkMemoryPriorBytes,
                this.chunkMemoryPriorBytes,
                4.0 * this.chunkMemoryPriorBytes
        );

        // Started with the same bounds that evaluate later passes to updateBounds for the default
        // configuration; the hot scale limiter spans 0.10 to 1.0 and scales the heap-derived hot
        // total.
        this.asyncLimiter = new AimdLimiter(ONE_MS_NANOS, ComputeSignals.DEFAULT_ASYNC_NANOS);
        this.syncLimiter = new AimdLimiter(ONE_MS_NANOS, ComputeSignals.DEFAULT_SYNC_NANOS);
        this.generationLimiter = new AimdLimiter(1.0, 2.0);
        this.hotScaleLimiter = new AimdLimiter(0.10, 1.0);
    }

    public void setSignalSource(SignalSource signalSource) {
        this.signalSource = signalSource;
    }

    public SignalSource signalSource() {
        return signalSource;
    }

    /**
     * Overrides the consumer-attribution strategy. The override stays in place until {@link #reset()}.
     */
    public void setUseConsumerAttribution(boolean enabled) {
        this.useConsumerAttributionOverride = enabled;
    }

    /**
     * Returns whether per-item consumer attribution is currently active. Without an override,
     * it is active when no signals were sampled yet or when auto-tuning is on outside observe-only mode.
     */
    public boolean useConsumerAttribution() {
        // Read once into a local so that a concurrent setUseConsumerAttribution or reset cannot
        // change the value between the null check and the return.
        Boolean override = useConsumerAttributionOverride;
        if (override != null) {
            return override;
        }
        ComputeSignals s = lastSignals;
        // Observe-only mode turns attribution off even when auto-tuning is on, so dispatch stays
        // drain-rate weighted.
        return s == null || (s.autoTune() && !s.observeOnly());
    }

    /** Returns the attribution ledger for recording/querying per-item consumer demand. */
    public ConsumerLedger consumerLedger() {
        return consumerLedger;
    }

    /**
     * Nanoseconds per unit of demand, combining background async work and the
     * amortized tick cost.
     */
    public double estimatedUnitCostNanos() {
        // Before any evaluation the budget is the configured default; the null checks fall back to
        // the default async budget and 8 promotions per turn. The result adds the learned per-unit
        // async cost to the per-unit tick cost.
        ComputeBudget b = this.currentBudget;
        long aCfg = b != null ? b.configuredAsyncNanos() : ComputeSignals.DEFAULT_ASYNC_NANOS;
        int promCfg = b != null ? b.configuredPromotionsPerTurn() : 8;
        return resolveDeltaTAsyncNanos(aCfg, promCfg) + resolveDeltaTTickNanos();
    }

    // ---- Observability accessors ---------------------------------------------------------

    /** Current resolved budget snapshot. Never null. */
    public ComputeBudget budget() {
        return currentBudget;
    }

    /** Most recent sampled signals, or {@code null} if none captured yet. */
    public ComputeSignals lastSignals() {
        return lastSignals;
    }

    /** Total evaluation failures recorded since construction or last {@link #reset()}. */
    public long evaluationFailures() {
        return evaluationFailures.get();
    }

    /** Message from the most recent evaluation failure, or "" if none. */
    public String lastFailureMessage() {
        return lastFailureMessage.get();
    }

    /** Cumulative breach counts per signal name, across the governor's lifetime. */
    public Map<String, Long> breachCountsBySignal() {
        // Copies into a LinkedHashMap and wraps it, so callers get a fixed view that later
        // breaches do not change.
        return Collections.unmodifiableMap(new LinkedHashMap<>(breachCountsBySignal));
    }

    /** Total governor evaluations run since construction or last {@link #reset()}. */
    public long evaluationsTotal() {
        return evaluationsTotal.get();
    }

    /** Number of evaluations where R* was constrained below total DBar. */
    public long constrainedEvaluationsTotal() {
        return constrainedEvaluationsTotal.get();
    }

    /** Maximum ratio of max-to-min consumer counts observed across active regions under saturation. */
    public double maxConsumerSkewRatio() {
        // Decodes the bit-stored ratio; 1.0 until a constrained evaluation with demand sees
        // unequal consumer counts.
        return Double.longBitsToDouble(maxConsumerSkewBits.get());
    }

    /**
     * Per-region planned rates that consumer attribution WOULD compute, regardless of which
     * mode is active. In attribution mode these equal {@link #budget()} planned rates; otherwise
     * these are the counterfactual rates.
     */
    public java.util.Map<String, Double> wouldBeAttributedPlannedRates() {
        return lastWouldBeAttributedRates;
    }

    /**
     * Returns the number of core signals that were stale at the time of the most
     * recent {@link #evaluate} call.
     */
    public int staleSignalsCount() {
        // Counts the six core signals that were stale in the last sample; with no sample yet the
        // count is 0.
        ComputeSignals s = lastSignals;
        if (s == null) {
            return 0;
        }
        int count = 0;
        if (s.mspt().isStale()) count++;
        if (s.meanTps().isStale()) count++;
        if (s.processCpuLoad().isStale()) count++;
        if (s.rtpAsyncCpuShare().isStale()) count++;
        if (s.postGcTenuredUsedBytes().isStale()) count++;
        if (s.chunkLoadLatencyMs().isStale()) count++;
        return count;
    }

    /**
     * Unified observability DTO — a presentation-agnostic snapshot of the current
     * governor state.
     */
    public GovernorSnapshot snapshot() {
        // The budget field is never set to null by the code shown, but the fallback keeps snapshot
        // working if that changes.
        ComputeBudget b = this.currentBudget;
        if (b == null) {
            b = ComputeBudget.configuredDefault();
        }
        ComputeSignals s = this.lastSignals;
        // In-flight generation is reported as at least 0; the cap prefers the last sampled
        // configured cap and uses the budget's cap when that is 0 or negative.
        int regInflight = s != null ? Math.max(0, s.generationInFlight()) : 0;
        int regInflightCap = s != null && s.configuredGenerationCap() > 0
                ? s.configuredGenerationCap()
                : b.configuredGenerationCap();
        // The background-tick EWMA reads NaN before any sample, and snapshot reports that as 0.
        double bgMs = rtpBgTickMs.mean();
        if (Double.isNaN(bgMs) || bgMs < 0.0) {
            bgMs = 0.0;
        }
        // Use the last evaluation time, or the current time before the first evaluation
        long snapNanos = lastEvalNanos.get();
        // Ledger queries are evaluated at the last evaluation time, so repeated snapshots between
        // evaluations agree; before the first evaluation the current time is used.
        if (snapNanos == Long.MIN_VALUE) {
            snapNanos = System.nanoTime();
        }
        // Refill shares come from the published planned rates, so they match the budget being
        // shown.
        java.util.Map<String, Double> refillShares = ConsumerLedger.computeRegionRefillShares(b.regionPlannedRates());
        return new GovernorSnapshot(
                b.autoTune(),
                b.observeOnly(),
                b.configuredPeriodTicks(),
                b.effectivePeriodTicks(),
                b.periodReason(),
                TimeUnit.NANOSECONDS.toMillis(b.configuredAsyncNanos()),
                TimeUnit.NANOSECONDS.toMillis(b.effectiveAsyncNanos()),
                b.asyncReason(),
                TimeUnit.NANOSECONDS.toMillis(b.configuredSyncNanos()),
                TimeUnit.NANOSECONDS.toMillis(b.effectiveSyncNanos()),
                b.syncReason(),
                b.configuredPromotionsPerTurn(),
                b.effectivePromotionsPerTurn(),
                b.promotionsReason(),
                b.configuredGenerationCap(),
                b.effectiveGenerationCap(),
                b.generationReason(),
                b.regionHotCaps(),
                b.regionConfiguredHotCaps(),
                b.regionHotCapReasons(),
                b.regionUnitsPerTurn(),
                breachCountsBySignal(),
                staleSignalsCount(),
                regInflight,
                regInflightCap,
                bgMs,
                chunkMemoryEstimateBytes(),
                evaluationsTotal.get(),
                constrainedEvaluationsTotal.get(),
                maxConsumerSkewRatio(),
                this.lastDistinctConsumers,
                this.lastWouldBeAttributedRates,
                consumerLedger.costP99MsPerMin(snapNanos),
                refillShares,
                consumerLedger.topConsumers(5, snapNanos)
        );
    }

    /** Global accessor for diagnostics to obtain the active governor's snapshot. */
    public static GovernorSnapshot currentSnapshot() {
        ComputeGovernor gov = ComputeGovernor.active;
        // Active is initialised non-null and setActive ignores null, so the EMPTY branch is a
        // fallback only.
        return gov != null ? gov.snapshot() : GovernorSnapshot.EMPTY;
    }

    public ComputeBudget maybeEvaluate(long nowNanos) {
        long last = lastEvalNanos.get();
        // Throttle: within 250 ms of the last evaluation the cached budget is returned. The first
        // call always passes because of the sentinel.
        if (last != Long.MIN_VALUE && nowNanos - last < EVAL_INTERVAL_NANOS) {
            return currentBudget;
        }

        SignalSource src = signalSource;
        // With no source, or a null sample, lastEvalNanos is left unchanged, so the next call
        // tries again at once instead of waiting 250 ms.
        if (src == null) {
            return currentBudget;
        }

        try {
            ComputeSignals signals = src.sample(nowNanos);
            if (signals == null) {
                return currentBudget;
            }
            return evaluate(signals, nowNanos);
        } catch (Throwable t) {
            recordEvaluationFailure(nowNanos, t);
            return currentBudget;
        }
    }

    /**
     * Records a failure that occurred while sampling/evaluating compute signals.
     * Keeps the last good budget/snapshot, updates failure counters, and logs
     * with a cooldown to avoid diagnostic spam.
     */
    public void recordEvaluationFailure(long nowNanos, Throwable t) {
        evaluationFailures.incrementAndGet();
        // Falls back to the exception's simple class name when there is no message, and to
        // "unknown" for a null throwable.
        String msg = (t == null) ? "unknown" : (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        lastFailureMessage.set(msg);

        long lastLog = lastEvalFailureLogNanos.get();
        if (lastLog == Long.MIN_VALUE || nowNanos - lastLog >= LOG_COOLDOWN_NANOS) {
            // The compareAndSet lets only one of several concurrent failing threads log within
            // each 60 s window.
            if (lastEvalFailureLogNanos.compareAndSet(lastLog, nowNanos)) {
                RTPRuntime.log(Level.WARNING,
                        "[RTP] ComputeGovernor evaluation failed; keeping previous budget snapshot: " + msg,
                        t);
            }
        }
    }

    /**
     * Rebuilds the budget from one signal sample. It accrues credit at the previous plans,
     * classifies breaches, and drives the limiters. It derives the target unit rate rStar and
     * shares it across regions by water-filling, converts plans into credits and units per turn,
     * then sizes async, sync, promotions, hot caps and the generation cap, publishes the result
     * and logs reason changes.
     */
    public ComputeBudget evaluate(ComputeSignals signals, long nowNanos) {
        if (signals == null) {
            throw new IllegalArgumentException("ComputeSignals cannot be null");
        }
        this.lastSignals = signals;
        // Recorded first, so disabled-mode evaluations also reset the 250 ms throttle.
        this.lastEvalNanos.set(nowNanos);

        long aCfg = signals.configuredAsyncNanos();
        long sCfg = signals.configuredSyncNanos();
        long periodCfg = signals.configuredPeriodTicks();
        int promCfg = signals.configuredPromotionsPerTurn();
        int genCfg = signals.configuredGenerationCap();

        // Bounds follow the configuration on every evaluation, so a config change takes effect
        // without rebuilding the governor; the floor is 1 ms or the configured value if smaller.
        asyncLimiter.updateBounds(Math.min(ONE_MS_NANOS, aCfg), aCfg);
        syncLimiter.updateBounds(Math.min(ONE_MS_NANOS, sCfg), sCfg);
        generationLimiter.updateBounds(1.0, genCfg);

        // Elapsed ticks since the previous evaluation: 750 ms gives 15 ticks, and the first
        // evaluation gives 0. Credit is accrued at the old planned rates before the new rates
        // replace them.
        long prevCreditNanos = lastCreditUpdateNanos.getAndSet(nowNanos);
        double dtTicks = (prevCreditNanos == Long.MIN_VALUE)
                ? 0.0
                : Math.max(0.0, (double) (nowNanos - prevCreditNanos) / (double) NANOS_PER_TICK);
        accrueCredits(dtTicks);

        // Soft tick target is 80% of the maximum MSPT, so 50 ms gives 40 ms; without a positive
        // maximum the target is 40 ms.
        double tCpuMs = signals.maxMspt() > 0 ? 0.8 * signals.maxMspt() : 40.0;
        // Heap target sits ten points below the maximum heap percent, so 90 gives 0.80; values
        // outside 0 to 100 (exclusive) fall back to 0.80.
        double tHeapFrac = signals.maxHeapPercent() > 0 && signals.maxHeapPercent() < 100
                ? (signals.maxHeapPercent() - 10.0) / 100.0
                : 0.80;

        // Fully disabled only when neither auto-tune nor observe-only is set; observe-only still
        // runs the full model. This path resets the limiters and the published async value, so
        // re-enabling starts from their initial state.
        if (!signals.autoTune() && !signals.observeOnly()) {
            asyncLimiter.reset();
            syncLimiter.reset();
            generationLimiter.reset();
            hotScaleLimiter.reset();
            publishedAsyncNanos.set(aCfg);

            Map<String, Integer> cfgUnits = new LinkedHashMap<>();
            Map<String, Integer> cfgHotCaps = new LinkedHashMap<>();
            Map<String, GovernorReason> cfgReasons = new LinkedHashMap<>();
            Map<String, Double> cfgPlans = new LinkedHashMap<>();
            Map<String, Double> cfgCredits = new LinkedHashMap<>();
            Map<String, Double> cfgCreditCaps = new LinkedHashMap<>();
            for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
                // Integer.MAX_VALUE units per turn means the budget never limits a region in this
                // mode; plans, credits and caps are 0 and regionStates is left untouched.
                cfgUnits.put(rd.region(), Integer.MAX_VALUE);
                cfgHotCaps.put(rd.region(), rd.configuredHotCap());
                cfgReasons.put(rd.region(), GovernorReason.CONFIGURED);
                cfgPlans.put(rd.region(), 0.0);
                cfgCredits.put(rd.region(), 0.0);
                cfgCreditCaps.put(rd.region(), 0.0);
            }

            ComputeBudget disabled = new ComputeBudget(
                    false,
                    false,
                    aCfg, aCfg, GovernorReason.CONFIGURED,
                    sCfg, sCfg, GovernorReason.CONFIGURED,
                    periodCfg, periodCfg, GovernorReason.CONFIGURED,
                    promCfg, promCfg, GovernorReason.CONFIGURED,
                    genCfg, genCfg, GovernorReason.CONFIGURED,
                    tCpuMs,
                    Double.NaN,
                    0.0,
                    cfgUnits,
                    cfgHotCaps,
                    cfgHotCaps,
                    cfgReasons,
                    cfgPlans,
                    cfgCredits,
                    cfgCreditCaps
            );
            this.currentBudget = disabled;
            return disabled;
        }

        // NaN headroom means "not applicable" (regional ticking or MSPT never sampled), and each
        // later use checks for it.
        double bCpuMs = computeCpuHeadroomMs(signals, tCpuMs);
        boolean tickStall = signals.tickStalled();

        boolean tickBreach;
        long tickLagNanos;
        boolean tickStale;
        boolean tickNeverSampled;
        // With regional ticking, aggregate MSPT is not used; mean TPS below the configured minimum
        // is the tick breach. Otherwise MSPT above the soft target is, for example 42 ms against
        // 40 ms.
        if (signals.regionalTicking()) {
            tickBreach = signals.meanTps().isFresh()
                    && signals.minTps() > 0.0
                    && signals.meanTps().value() < signals.minTps();
            tickLagNanos = signals.meanTps().lagNanos();
            tickStale = signals.meanTps().isStale();
            tickNeverSampled = signals.meanTps().isNeverSampled();
        } else {
            tickBreach = signals.mspt().isFresh() && signals.mspt().value() > tCpuMs;
            tickLagNanos = signals.mspt().lagNanos();
            tickStale = signals.mspt().isStale();
            tickNeverSampled = signals.mspt().isNeverSampled();
        }

        // The streak increments only while the condition holds and resets to 0 otherwise, so
        // processCpuBreach needs two consecutive high evaluations.
        boolean procHighNow = signals.processCpuLoad().isFresh()
                && signals.processCpuLoad().value() > PROCESS_CPU_SOFT_TARGET
                && (signals.rtpAsyncCpuShare().isNeverSampled() || (signals.rtpAsyncCpuShare().isFresh() && signals.rtpAsyncCpuShare().value() >= MIN_RTP_ASYNC_CPU_SHARE));
        int procStreak = procHighNow ? consecutiveProcCpuHigh.incrementAndGet() : 0;
        if (!procHighNow) {
            consecutiveProcCpuHigh.set(0);
        }
        boolean processCpuBreach = procStreak >= 2;

        // Example: an 8 GiB maximum with a 0.80 target breaches when post-GC tenured use exceeds
        // 6.4 GiB.
        boolean heapBreach = signals.postGcTenuredUsedBytes().isFresh()
                && signals.maxHeapBytes() > 0
                && signals.postGcTenuredUsedBytes().value() > tHeapFrac * signals.maxHeapBytes();

        // Breach when current chunk-load latency is more than twice the windowed minimum, e.g. 21
        // ms against a 10 ms minimum; a NaN or zero minimum disables the check.
        boolean chunkLatencyBreach = signals.chunkLoadLatencyMs().isFresh()
                && !Double.isNaN(signals.minWindowedChunkLoadLatencyMs())
                && signals.minWindowedChunkLoadLatencyMs() > 0.0
                && signals.chunkLoadLatencyMs().value() > (2.0 * signals.minWindowedChunkLoadLatencyMs());

        if (tickBreach) incrementBreach("tick");
        if (processCpuBreach) incrementBreach("process_cpu");
        if (heapBreach) incrementBreach("heap");
        if (chunkLatencyBreach) incrementBreach("chunk_latency");
        if (tickStall) incrementBreach("tick_stall");

        // Async throttles on process CPU or a tick stall only. Lag is passed only for a CPU
        // breach, and "never sampled" is cleared by a stall so that the stall still counts.
        boolean asyncBreach = processCpuBreach || tickStall;
        long asyncLag = processCpuBreach ? signals.processCpuLoad().lagNanos() : 0L;
        boolean asyncStale = signals.processCpuLoad().isStale() || signals.rtpAsyncCpuShare().isStale();
        boolean asyncNeverSampled = signals.processCpuLoad().isNeverSampled() && !tickStall;
        asyncLimiter.evaluate(aCfg, asyncBreach, asyncLag, asyncStale, asyncNeverSampled, nowNanos);
        // Fraction of the configured async budget the limiter currently allows, clamped between
        // floor/aCfg and 1: a 5 ms limit on a 10 ms budget gives 0.5, and a 1 ms floor allows no
        // lower than 0.1.
        double fA = clamp(asyncLimiter.rawLimit() / (double) aCfg, ((double) Math.min(ONE_MS_NANOS, aCfg)) / aCfg, 1.0);

        long sEff;
        GovernorReason syncReason;
        // Regional ticking leaves sync at its configured value because the MSPT-based headroom is
        // not applicable.
        if (signals.regionalTicking()) {
            sEff = sCfg;
            syncReason = GovernorReason.CONFIGURED;
        } else {
            boolean syncBreach = tickBreach || tickStall;
            long syncLag = tickBreach ? tickLagNanos : 0L;
            boolean syncNeverSampled = tickNeverSampled && !tickStall;

            // Under 1 ms of headroom sync is cut to 0. The limiter is still evaluated against its
            // floor so that its state keeps tracking breaches and staleness.
            if (!Double.isNaN(bCpuMs) && bCpuMs < 1.0) {
                syncLimiter.evaluate(ONE_MS_NANOS, syncBreach, syncLag, tickStale, syncNeverSampled, nowNanos);
                sEff = 0L;
                syncReason = (!signals.hardGatePaused() && !tickStall) ? GovernorReason.CPU_HEADROOM : GovernorReason.BACKSTOP;
            } else {
                // The model target is the headroom in nanos clamped to the floor and the
                // configured value: 3 ms headroom on a 5 ms budget targets 3 ms, and NaN headroom
                // targets the full budget.
                double syncModelTarget = Double.isNaN(bCpuMs)
                        ? sCfg
                        : clamp(bCpuMs * 1_000_000.0, Math.min(ONE_MS_NANOS, sCfg), sCfg);
                double pubSync = syncLimiter.evaluate(syncModelTarget, syncBreach, syncLag, tickStale, syncNeverSampled, nowNanos);
                sEff = clampLong(Math.round(pubSync), Math.min(ONE_MS_NANOS, sCfg), sCfg);
                // The reason ladder goes from the full budget, to stall or hard-gate backstop, to
                // staleness, and finally to CPU headroom.
                if (sEff >= sCfg) {
                    syncReason = tickStale ? GovernorReason.STALE_SIGNAL : GovernorReason.CONFIGURED;
                } else if (tickStall || signals.hardGatePaused()) {
                    syncReason = GovernorReason.BACKSTOP;
                } else if (tickStale) {
                    syncReason = GovernorReason.STALE_SIGNAL;
                } else {
                    syncReason = GovernorReason.CPU_HEADROOM;
                }
            }
        }

        // Per-unit costs are resolved from the EWMAs or derived defaults. uMax is how many units
        // fit in one configured async budget: 10 ms over 2 ms per unit gives 5, never less than 1.
        double deltaTAsyncNanos = Math.max(1_000.0, resolveDeltaTAsyncNanos(aCfg, promCfg));
        double deltaTTickNanos = resolveDeltaTTickNanos();
        int uMax = Math.max(1, (int) Math.floor(aCfg / deltaTAsyncNanos));

        Map<String, Double> deliverableDemands = new LinkedHashMap<>();
        Map<String, Double> weights = new LinkedHashMap<>();
        // Mode-agnostic consumer-count weights: used internally so waterfill is invariant to dispatch mode.
        Map<String, Double> consumerWeights = new LinkedHashMap<>();
        Map<String, Integer> distinctConsumersMap = new LinkedHashMap<>();

        double sumDeliverableDemand = 0.0;
        int regionsWithDemand = 0;
        int minConsumersWithDemand = Integer.MAX_VALUE;
        int maxConsumersWithDemand = 0;
        // Smooth deficits over at least DEFICIT_SMOOTHING_MIN_TICKS so short periods
        // don't let the deficit dominate the drain-rate weights.
        long smoothingH = Math.max(DEFICIT_SMOOTHING_MIN_TICKS, periodCfg);
        boolean effectiveAttribution = useConsumerAttribution();

        for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
            // Deliverable demand per tick is the consumption rate plus the deficit spread over one
            // period, capped at uMax: 0.2 per tick plus 40 over 200 ticks gives 0.4. NaN or
            // negative becomes 0.
            double dBar = rd.consumptionRatePerTick() + rd.deficit() / (double) periodCfg;
            dBar = Math.min(dBar, uMax);
            if (Double.isNaN(dBar) || dBar < 0.0) {
                dBar = 0.0;
            }
            deliverableDemands.put(rd.region(), dBar);
            sumDeliverableDemand += dBar;

            // Mode-agnostic consumer count: use the ledger when it reports more consumers than
            // the signals, so the waterfill denominator is identical regardless of dispatch mode.
            int nR = Math.max(
                    Math.max(1, rd.distinctConsumers()),
                    consumerLedger.distinctConsumers(rd.region(), nowNanos)
            );
            distinctConsumersMap.put(rd.region(), nR);
            consumerWeights.put(rd.region(), (double) nR);

            // Only regions with positive demand feed the skew statistics.
            if (dBar > 0.0) {
                regionsWithDemand++;
                minConsumersWithDemand = Math.min(minConsumersWithDemand, nR);
                maxConsumersWithDemand = Math.max(maxConsumersWithDemand, nR);
            }

            // Dispatch weight: consumer-count (fair per-player) when attribution is active,
            // drain rate (work-proportional) otherwise.
            double w = effectiveAttribution
                    ? (double) nR
                    : rd.consumptionRatePerTick() + rd.deficit() / (double) smoothingH;
            weights.put(rd.region(), Math.max(0.0, w));
        }

        // The async rate cap is the estimated background async time divided by the per-unit async
        // cost: 6 ms over 2 ms gives 3 units per tick.
        double aHatBg = resolveEstimatedBgAsyncNanos(aCfg);
        double asyncRateCap = aHatBg / deltaTAsyncNanos;
        // Cap the unit rate by the CPU headroom left for the per-unit tick cost.
        double tickRateCap = Double.POSITIVE_INFINITY;
        // The tick cap applies only outside regional mode with known headroom and a per-unit tick
        // cost of at least 1 µs; under 1 ms of headroom it is 0. For example, 2 ms over 0.5 ms
        // gives 4.
        if (!signals.regionalTicking() && !Double.isNaN(bCpuMs) && deltaTTickNanos >= 1_000.0) {
            tickRateCap = bCpuMs < 1.0 ? 0.0 : (bCpuMs * 1_000_000.0) / deltaTTickNanos;
        }
        double rStar;
        // No demand, a hard-gate pause or a tick stall sets the target rate to 0.
        if (sumDeliverableDemand <= 0.0 || signals.hardGatePaused() || tickStall) {
            rStar = 0.0;
        } else {
            // Example: demand 5, async cap 3 and fA 0.5 give 1.5; a tick cap of 4 leaves 1.5. A
            // non-finite or negative result becomes 0.
            rStar = Math.min(fA * Math.min(sumDeliverableDemand, asyncRateCap), tickRateCap);
            if (Double.isNaN(rStar) || Double.isInfinite(rStar) || rStar < 0.0) {
                rStar = 0.0;
            }
        }

        // ---- Observability: saturation and consumer skew tracking ----
        evaluationsTotal.incrementAndGet();
        // The 1e-9 slack keeps rounding from counting as saturation. The skew is max over min
        // consumers among regions with demand: 6 and 2 give 3.
        if (sumDeliverableDemand > 0.0 && (rStar + 1e-9) < sumDeliverableDemand) {
            constrainedEvaluationsTotal.incrementAndGet();
            if (regionsWithDemand > 0 && minConsumersWithDemand != Integer.MAX_VALUE) {
                final double skew = (double) maxConsumersWithDemand / (double) minConsumersWithDemand;
                maxConsumerSkewBits.updateAndGet(prevBits -> {
                    double prev = Double.longBitsToDouble(prevBits);
                    return (Double.isNaN(prev) || skew > prev) ? Double.doubleToRawLongBits(skew) : prevBits;
                });
            }
        }

        // Cache distinct consumer counts for snapshot
        this.lastDistinctConsumers = Collections.unmodifiableMap(distinctConsumersMap);

        // Compute attribution-mode would-be rates. Always consumer-count weighted so the value is invariant to dispatch mode.
        Map<String, Double> attributedPlans = computeWaterFilling(deliverableDemands, consumerWeights, rStar);
        this.lastWouldBeAttributedRates = Collections.unmodifiableMap(attributedPlans);

        // Primary planned rates: consumer count when attribution is active (fair per-item),
        // drain-rate weight otherwise (work-proportional).
        Map<String, Double> plannedRates = effectiveAttribution
                ? attributedPlans
                : computeWaterFilling(deliverableDemands, weights, rStar);

        Map<String, Integer> unitsPerTurn = new LinkedHashMap<>();
        Map<String, Double> creditsOut = new LinkedHashMap<>();
        Map<String, Double> creditCapsOut = new LinkedHashMap<>();

        for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
            String rName = rd.region();
            // The credit cap is one period of planned units, at least 1 when planned: 0.02 per
            // tick over 200 ticks gives 4. No plan gives a cap of 0.
            double xR = plannedRates.getOrDefault(rName, 0.0);
            double bR = xR > 0.0 ? Math.max(1.0, xR * periodCfg) : 0.0;

            RegionState prev = regionStates.get(rName);
            double cR;
            int prevHotCap;
            AimdLimiter regHotLimiter;
            // A newly seen region starts with full credit so it can dispatch at once. An existing
            // region keeps its credit clipped to the new cap, so a lowered plan drops excess
            // credit.
            if (prev == null) {
                cR = (xR > 0.0) ? bR : 0.0;
                prevHotCap = rd.configuredHotCap();
                regHotLimiter = new AimdLimiter(Math.min(1, rd.configuredHotCap()), Math.max(0, rd.configuredHotCap()));
            } else {
                cR = Math.min(prev.credit(), bR);
                prevHotCap = prev.publishedHotCap();
                regHotLimiter = prev.hotLimiter();
                regHotLimiter.updateBounds(Math.min(1, rd.configuredHotCap()), Math.max(0, rd.configuredHotCap()));
            }

            // Units per turn are whole credits capped at uMax: credit 3.7 with uMax 5 gives 3. A
            // pause or a stall forces 0.
            int uR = (xR <= 0.0 && cR < 1.0) ? 0 : Math.min((int) Math.floor(cR), uMax);
            if (signals.hardGatePaused() || tickStall) {
                uR = 0;
            }
            // The previous published hot cap is carried over here, and computeHotCaps replaces it
            // later in this evaluation.
            regionStates.put(rName, new RegionState(cR, xR, bR, prevHotCap, regHotLimiter));

            unitsPerTurn.put(rName, Math.max(0, uR));
            creditsOut.put(rName, cR);
            creditCapsOut.put(rName, bR);
        }

        // Async falls to the floor under a pause or stall (backstop) and when there is no demand
        // (idle); only the idle case arms the immediate-increase path.
        long floorAsync = Math.min(ONE_MS_NANOS, aCfg);
        long aEff;
        GovernorReason asyncReason;
        if (signals.hardGatePaused() || tickStall) {
            aEff = floorAsync;
            asyncReason = GovernorReason.BACKSTOP;
            publishedAsyncNanos.set(aEff);
            asyncWasIdle.set(false);
        } else if (sumDeliverableDemand <= 0.0) {
            aEff = floorAsync;
            asyncReason = GovernorReason.IDLE;
            publishedAsyncNanos.set(aEff);
            asyncWasIdle.set(true);
        } else {
            // Target is margin × ceil(rStar) × unit cost, between the floor and the configured
            // budget.
            double rawTarget = Math.min(aCfg, Math.max(floorAsync, ASYNC_PLAN_MARGIN * Math.ceil(rStar) * deltaTAsyncNanos));
            // Suppress small increases of the published async budget to avoid oscillation;
            // decreases, recovery from idle and full recovery apply immediately.
            long targetNanos = clampLong(Math.round(rawTarget), floorAsync, aCfg);
            boolean wasIdle = asyncWasIdle.getAndSet(false);
            long prevPub = publishedAsyncNanos.get();
            // Staleness takes precedence over all smoothing paths: if the async signal is stale
            // and there's no active breach, any increase is based on stale data and must not be applied.
            if (asyncStale && !asyncBreach && targetNanos > prevPub) {
                targetNanos = prevPub;
            } else if (wasIdle || targetNanos <= prevPub || targetNanos >= aCfg) {
                // Apply immediately: recovery from idle, decreases, or full recovery to configured
            } else {
                // Partial increases need more than 10% over the published budget
                // before updating it.
                long threshold = prevPub + Math.round(prevPub * 0.10);
                if (targetNanos <= threshold) {
                    targetNanos = prevPub;
                }
            }
            aEff = clampLong(targetNanos, floorAsync, aCfg);
            publishedAsyncNanos.set(aEff);
            // Reason ladder: full budget, then staleness, then async CPU throttling, then the tick
            // cap binding below the async cap, and otherwise idle, meaning demand alone set the
            // size.
            if (aEff >= aCfg) {
                asyncReason = asyncStale ? GovernorReason.STALE_SIGNAL : GovernorReason.CONFIGURED;
            } else if (asyncStale && !asyncBreach) {
                asyncReason = GovernorReason.STALE_SIGNAL;
            } else if (fA < 0.999999 || processCpuBreach) {
                asyncReason = GovernorReason.ASYNC_CPU;
            } else if (!signals.regionalTicking() && tickRateCap < asyncRateCap) {
                asyncReason = GovernorReason.CPU_HEADROOM;
            } else {
                asyncReason = GovernorReason.IDLE;
            }
        }

        int pEff;
        GovernorReason promotionsReason;
        if (signals.regionalTicking()) {
            pEff = promCfg;
            promotionsReason = GovernorReason.CONFIGURED;
        } else if (sEff <= 0L) {
            pEff = 0;
            promotionsReason = syncReason;
        } else {
            double deltaTPromNanos = Math.max(1_000.0, resolveDeltaTPromNanos(sCfg, promCfg));
            // Sync time is split across regions with demand: 4 ms over 2 regions at 0.5 ms per
            // promotion gives 4, clamped to between 1 and the configured count.
            long rawP = (long) Math.floor(sEff / (Math.max(1, regionsWithDemand) * deltaTPromNanos));
            pEff = (int) clampLong(rawP, 1L, promCfg);
            promotionsReason = pEff >= promCfg ? GovernorReason.CONFIGURED : syncReason;
        }

        // Runs before computeHotCaps so that the hot-cap sizing uses a slope that includes this
        // sample.
        updateChunkMemoryEstimate(signals, nowNanos);

        Map<String, Integer> regionHotCaps = new LinkedHashMap<>();
        Map<String, Integer> regionConfiguredHotCaps = new LinkedHashMap<>();
        Map<String, GovernorReason> regionHotReasons = new LinkedHashMap<>();
        computeHotCaps(signals, tHeapFrac, heapBreach, nowNanos, effectiveAttribution, attributedPlans,
                distinctConsumersMap,
                regionHotCaps, regionConfiguredHotCaps, regionHotReasons);

        // Generation throttles on any of chunk latency, process CPU, tick breach or stall. Lag is
        // the largest lag among the breaching signals, or the largest of all three lags when none
        // breach.
        boolean genBreach = chunkLatencyBreach || processCpuBreach || tickBreach || tickStall;
        long genLag = 0L;
        if (chunkLatencyBreach) genLag = Math.max(genLag, signals.chunkLoadLatencyMs().lagNanos());
        if (processCpuBreach) genLag = Math.max(genLag, signals.processCpuLoad().lagNanos());
        if (tickBreach) genLag = Math.max(genLag, tickLagNanos);
        if (!genBreach) {
            genLag = Math.max(signals.chunkLoadLatencyMs().lagNanos(),
                    Math.max(signals.processCpuLoad().lagNanos(), tickLagNanos));
        }
        boolean genStale = signals.chunkLoadLatencyMs().isStale()
                || signals.processCpuLoad().isStale()
                || tickStale;
        // Treated as never sampled only when all three signals are unsampled and there is no
        // stall.
        boolean genNeverSampled = signals.chunkLoadLatencyMs().isNeverSampled()
                && signals.processCpuLoad().isNeverSampled()
                && tickNeverSampled
                && !tickStall;
        double pubGen = generationLimiter.evaluate(genCfg, genBreach, genLag, genStale, genNeverSampled, nowNanos);
        // The published generation cap is rounded and kept between 1 and the configured cap.
        int gEff = (int) clampLong(Math.round(pubGen), 1L, genCfg);

        GovernorReason generationReason;
        if (gEff >= genCfg) {
            generationReason = genStale ? GovernorReason.STALE_SIGNAL : GovernorReason.CONFIGURED;
        } else if (tickStall || signals.hardGatePaused()) {
            generationReason = GovernorReason.BACKSTOP;
        } else if (genStale && !genBreach) {
            generationReason = GovernorReason.STALE_SIGNAL;
        } else if (chunkLatencyBreach) {
            generationReason = GovernorReason.CHUNK_LATENCY;
        } else if (processCpuBreach) {
            generationReason = GovernorReason.ASYNC_CPU;
        } else {
            generationReason = GovernorReason.CPU_HEADROOM;
        }

        // Stretch the period eightfold while no region has demand.
        long effectivePeriodTicks = regionsWithDemand == 0 ? 8L * periodCfg : periodCfg;
        GovernorReason periodReason = regionsWithDemand == 0 ? GovernorReason.IDLE : GovernorReason.CONFIGURED;

        ComputeBudget nextBudget = new ComputeBudget(
                signals.autoTune(),
                signals.observeOnly(),
                aCfg, aEff, asyncReason,
                sCfg, sEff, syncReason,
                periodCfg, effectivePeriodTicks, periodReason,
                promCfg, pEff, promotionsReason,
                genCfg, gEff, generationReason,
                tCpuMs,
                bCpuMs,
                rStar,
                unitsPerTurn,
                regionHotCaps,
                regionConfiguredHotCaps,
                regionHotReasons,
                plannedRates,
                creditsOut,
                creditCapsOut
        );

        // Published before logging, so a logging failure cannot keep the new budget from taking
        // effect.
        this.currentBudget = nextBudget;
        logTransitionsIfNeeded(nextBudget, nowNanos);
        return nextBudget;
    }

    /**
     * Returns CPU headroom in ms as half of the soft target minus non-RTP tick time: target 40,
     * MSPT 30, RTP background 6 gives 0.5 × (40 − 24) = 8. While MSPT is stale it returns the
     * lower of the stored and the computed value, and does not store it, so stale data can only
     * lower headroom. NaN means not applicable.
     */
    private double computeCpuHeadroomMs(ComputeSignals signals, double tCpuMs) {
        // In regional mode aggregate MSPT does not reflect per-region pressure,
        // so CPU headroom is reported as not applicable.
        if (signals.regionalTicking()) {
            return Double.NaN;
        }
        ComputeSignals.SampledSignal mspt = signals.mspt();
        if (mspt.isNeverSampled()) {
            return Double.NaN;
        }

        double rtpBgMs = this.rtpBgTickMs.mean();
        if (Double.isNaN(rtpBgMs) || rtpBgMs < 0.0) {
            rtpBgMs = 0.0;
        }
        double rawVal = mspt.value();
        double computed = Double.isNaN(rawVal) ? Double.NaN : HEADROOM_SAFETY_FACTOR * Math.max(0.0, tCpuMs - Math.max(0.0, rawVal - rtpBgMs));

        if (mspt.isStale()) {
            double prev = Double.longBitsToDouble(lastBCpuBits.get());
            if (!Double.isNaN(prev)) {
                return Double.isNaN(computed) ? prev : Math.min(prev, computed);
            }
        }
        if (!Double.isNaN(computed)) {
            lastBCpuBits.set(Double.doubleToRawLongBits(computed));
        }
        return computed;
    }

    /**
     * Sizes per-region hot caps from heap headroom. It estimates the memory of one unit from chunk
     * count and per-chunk slope, converts the heap budget into a total unit count, and scales that
     * by the heap limiter. It then shares the total above per-region floors, and runs each
     * region's own limiter. Results go into the three output maps and back into regionStates.
     */
    private void computeHotCaps(ComputeSignals signals,
                                double tHeapFrac,
                                boolean heapBreach,
                                long nowNanos,
                                boolean effectiveAttribution,
                                java.util.Map<String, Double> attributedPlans,
                                java.util.Map<String, Integer> distinctConsumersMap,
                                Map<String, Integer> regionHotCaps,
                                Map<String, Integer> regionConfiguredHotCaps,
                                Map<String, GovernorReason> regionHotReasons) {
        ComputeSignals.SampledSignal postGc = signals.postGcTenuredUsedBytes();
        boolean heapNeverSampled = postGc.isNeverSampled() || signals.maxHeapBytes() <= 0L;
        boolean heapStale = postGc.isStale();
        long heapLag = postGc.lagNanos();

        // Without a heap sample or a known maximum heap, every region keeps its configured cap.
        if (heapNeverSampled) {
            for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
                regionConfiguredHotCaps.put(rd.region(), rd.configuredHotCap());
                regionHotCaps.put(rd.region(), rd.configuredHotCap());
                regionHotReasons.put(rd.region(), GovernorReason.CONFIGURED);
            }
            return;
        }

        int totalCurrentHot = 0;
        int maxVdSelect = 0;
        int totalCfgHot = 0;
        for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
            totalCurrentHot += rd.currentHot();
            maxVdSelect = Math.max(maxVdSelect, rd.viewDistanceSelect());
            totalCfgHot += rd.configuredHotCap();
            regionConfiguredHotCaps.put(rd.region(), rd.configuredHotCap());
        }

        // Chunks per unit are the view-distance square, e.g. (2·5+1)² = 121, or the learned mean
        // if larger; at 256 KiB each one unit is about 30.25 MiB, never below 1 KiB.
        double nChunks = Math.max((2.0 * maxVdSelect + 1.0) * (2.0 * maxVdSelect + 1.0), chunksPerEntry.mean());
        double mChunk = chunkMemorySlope.estimate();
        double deltaMUnit = Math.max(1024.0, nChunks * mChunk);
        double headroomBytes = Math.max(0.0, tHeapFrac * signals.maxHeapBytes() - postGc.value());
        // Memory of currently hot units is added back, since it is already inside post-GC use: 300
        // MiB headroom plus 4 hot units at 30 MiB gives 420 MiB, or 14 units.
        double bMem = headroomBytes + totalCurrentHot * deltaMUnit;
        int nTotal = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, (long) Math.floor(bMem / deltaMUnit)));

        double scale = hotScaleLimiter.evaluate(1.0, heapBreach, heapLag, heapStale, false, nowNanos);
        // The total is the smaller of the summed configured caps and the heap-derived count, times
        // the limiter scale, rounded down.
        int effectiveTotal = (int) Math.floor(Math.min((double) totalCfgHot, (double) nTotal) * scale);

        // Per-region floor and ceiling; regions idle for ten minutes are capped at a quarter
        // of their configured hot cap.
        java.util.Map<String, Integer> hotCapCeilings = new java.util.LinkedHashMap<>();
        java.util.Map<String, Integer> hotCapFloors = new java.util.LinkedHashMap<>();
        // Weights for sharing the hot-cap pool above the floors.
        java.util.Map<String, Double> hotCapWeights = new java.util.LinkedHashMap<>();
        java.util.Map<String, Double> extraHeadrooms = new java.util.LinkedHashMap<>();
        int sumFloors = 0;
        for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
            int cfgCap = rd.configuredHotCap();
            int floor = Math.min(1, cfgCap);
            // Floor is 1 (0 for a zero cap). Regions idle for ten minutes are capped at a quarter
            // of their cap, rounded up: 10 gives 3.
            int ceiling = rd.idleForTenMinutes() ? Math.max(floor, (int) Math.ceil(cfgCap / 4.0)) : cfgCap;
            hotCapFloors.put(rd.region(), floor);
            hotCapCeilings.put(rd.region(), ceiling);
            extraHeadrooms.put(rd.region(), (double) Math.max(0, ceiling - floor));
            sumFloors += floor;
            double w;
            // Attribution weights by the attributed plan, or by consumer count when the plan is 0;
            // otherwise by drain rate with the deficit spread over 600 ticks.
            if (effectiveAttribution) {
                double cappedPlan = attributedPlans != null
                        ? attributedPlans.getOrDefault(rd.region(), 0.0) : 0.0;
                int nR = distinctConsumersMap != null
                        ? distinctConsumersMap.getOrDefault(rd.region(), rd.distinctConsumers())
                        : rd.distinctConsumers();
                w = cappedPlan > 0.0 ? cappedPlan : Math.max(1, nR);
            } else {
                w = rd.consumptionRatePerTick() + rd.deficit() / 600.0;
            }
            hotCapWeights.put(rd.region(), Math.max(0.0, w));
        }
        int remaining = Math.max(0, effectiveTotal - sumFloors);
        // In attribution mode, water-fill the pool above the floors within each region's
        // [floor, ceiling] headroom.
        java.util.Map<String, Double> waterFilledExtras = effectiveAttribution
                ? computeWaterFilling(extraHeadrooms, hotCapWeights, remaining)
                : java.util.Collections.emptyMap();
        double totalWeight = 0.0;
        for (Double w : hotCapWeights.values()) totalWeight += w;
        boolean anyContracted = false;

        for (ComputeSignals.RegionDemand rd : signals.regions().values()) {
            String rName = rd.region();
            int cfgCap = rd.configuredHotCap();
            int floor = hotCapFloors.get(rName);
            int ceiling = hotCapCeilings.get(rName);

            int target;
            // A zero configured cap always gives 0; a total at or below the summed floors gives
            // every region its floor.
            if (cfgCap == 0) {
                target = 0;
            } else if (effectiveTotal <= sumFloors) {
                target = floor;
            } else if (effectiveAttribution) {
                // Water-filled in the [floor, ceiling] headroom space.
                int extra = (int) Math.floor(waterFilledExtras.getOrDefault(rName, 0.0) + 1e-9);
                target = Math.min(ceiling, floor + extra);
            } else if (totalWeight > 0.0) {
                int extra = (int) Math.floor(remaining * (hotCapWeights.get(rName) / totalWeight));
                target = Math.min(ceiling, floor + extra);
            } else {
                // With all weights zero the remainder is split evenly by integer division, and
                // each region's ceiling still applies.
                int extra = remaining / Math.max(1, signals.regions().size());
                target = Math.min(ceiling, floor + extra);
            }

            RegionState state = regionStates.get(rName);
            int prevHot = state != null ? state.publishedHotCap() : cfgCap;
            AimdLimiter regLimiter = state != null ? state.hotLimiter() : new AimdLimiter(floor, cfgCap);
            regLimiter.updateBounds(floor, cfgCap);

            // The region limiter moves toward the target under heap breach or staleness. Its
            // result is clamped to the floor and the configured cap, so the idle ceiling applies
            // only through the target.
            double pubHot = regLimiter.evaluate(target, heapBreach, heapLag, heapStale, false, nowNanos);
            int hotEff = (int) clampLong(Math.round(pubHot), floor, cfgCap);
            // Any region publishing below its previous cap marks a contraction for the memory fit.
            if (hotEff < prevHot) {
                anyContracted = true;
            }
            if (state != null) {
                regionStates.put(rName, new RegionState(state.credit(), state.plannedRate(), state.creditCap(), hotEff, regLimiter));
            }

            regionHotCaps.put(rName, hotEff);

            // Compound-aware reason classifier: checks heap-backed signals before declaring IDLE.
            GovernorReason reason;
            // The IDLE reason needs the region at its idle ceiling, enough heap units for all
            // configured caps, and no breach; any other reduction counts as heap headroom.
            if (hotEff >= cfgCap) {
                reason = heapStale ? GovernorReason.STALE_SIGNAL : GovernorReason.CONFIGURED;
            } else if (heapStale && !heapBreach) {
                reason = GovernorReason.STALE_SIGNAL;
            } else if (rd.idleForTenMinutes() && hotEff == ceiling && nTotal >= totalCfgHot && !heapBreach) {
                reason = GovernorReason.IDLE;
            } else {
                reason = GovernorReason.HEAP_HEADROOM;
            }
            regionHotReasons.put(rName, reason);
        }
        if (anyContracted) {
            // Recorded once per evaluation no matter how many regions contracted.
            chunkMemorySlope.recordExclusionEvent(nowNanos);
        }
    }

    /**
     * Water-filling allocator with per-region deliverable-demand caps.
     * See {@link WaterFillingAllocator} for details.
     */
    public static java.util.Map<String, Double> computeWaterFilling(
            java.util.Map<String, Double> deliverableDemands,
            java.util.Map<String, Double> weights,
            double rStar) {
        // Each region gets at most its deliverable demand, with the total shared by weight up to
        // rStar.
        return WaterFillingAllocator.allocate(deliverableDemands, weights, rStar);
    }

    /**
     * Adds planned rate × elapsed ticks, capped at the credit cap: 1.2 + 0.05 × 10 gives 1.7. Zero
     * elapsed time leaves credit untouched.
     */
    private void accrueCredits(double dtTicks) {
        if (dtTicks <= 0.0) {
            return;
        }
        for (java.util.Map.Entry<String, RegionState> e : regionStates.entrySet()) {
            RegionState prev = e.getValue();
            if (prev == null) continue;
            double accrued = Math.min(prev.creditCap(), prev.credit() + prev.plannedRate() * dtTicks);
            regionStates.put(e.getKey(), new RegionState(accrued, prev.plannedRate(), prev.creditCap(), prev.publishedHotCap(), prev.hotLimiter()));
        }
    }

    /**
     * Spends credit for completed units, never below 0, and republishes the budget with this
     * region's units and credit updated. uMax is recomputed the same way evaluate does; every
     * other field is copied from the current budget.
     */
    public void debitRegionUnits(String region, int completedUnits) {
        if (region == null || completedUnits <= 0) {
            return;
        }
        RegionState prev = regionStates.get(region);
        if (prev == null) return;
        double nextCredit = Math.max(0.0, prev.credit() - completedUnits);
        regionStates.put(region, new RegionState(nextCredit, prev.plannedRate(), prev.creditCap(), prev.publishedHotCap(), prev.hotLimiter()));

        ComputeBudget cur = this.currentBudget;
        long aCfg = cur.configuredAsyncNanos();
        int promCfg = cur.configuredPromotionsPerTurn();
        int uMax = Math.max(1, (int) Math.floor(aCfg / Math.max(1_000.0, resolveDeltaTAsyncNanos(aCfg, promCfg))));
        int nextU = Math.min((int) Math.floor(nextCredit), uMax);
        ComputeSignals lastSig = this.lastSignals;
        if (lastSig != null && (lastSig.hardGatePaused() || lastSig.tickStalled())) {
            nextU = 0;
        }

        Map<String, Integer> nextUnits = new LinkedHashMap<>(cur.regionUnitsPerTurn());
        nextUnits.put(region, Math.max(0, nextU));

        Map<String, Double> nextCredits = new LinkedHashMap<>(cur.regionCredits());
        nextCredits.put(region, nextCredit);

        this.currentBudget = new ComputeBudget(
                cur.autoTune(),
                cur.observeOnly(),
                cur.configuredAsyncNanos(),
                cur.effectiveAsyncNanos(),
                cur.asyncReason(),
                cur.configuredSyncNanos(),
                cur.effectiveSyncNanos(),
                cur.syncReason(),
                cur.configuredPeriodTicks(),
                cur.effectivePeriodTicks(),
                cur.periodReason(),
                cur.configuredPromotionsPerTurn(),
                cur.effectivePromotionsPerTurn(),
                cur.promotionsReason(),
                cur.configuredGenerationCap(),
                cur.effectiveGenerationCap(),
                cur.generationReason(),
                cur.softCpuTargetMs(),
                cur.cpuHeadroomMs(),
                cur.targetUnitRate(),
                nextUnits,
                cur.regionHotCaps(),
                cur.regionConfiguredHotCaps(),
                cur.regionHotCapReasons(),
                cur.regionPlannedRates(),
                nextCredits,
                cur.regionCreditCaps()
        );
    }

    /** Orders regions by descending credit. Regions with C_R < 1 are ineligible this turn. */
    public List<String> orderRegionsByCredit(Iterable<String> candidateOrder) {
        // Only regions with at least one whole credit are eligible; nulls are skipped, and a
        // region without state falls back to the published budget's credit.
        List<String> eligible = new ArrayList<>();
        if (candidateOrder == null) {
            return eligible;
        }
        for (String r : candidateOrder) {
            if (r == null) {
                continue;
            }
            RegionState st = regionStates.get(r);
            double c = st != null ? st.credit() : this.currentBudget.credit(r);
            if (c >= 1.0) {
                eligible.add(r);
            }
        }
        // List.sort is stable, so regions with equal credit keep their candidate order.
        eligible.sort((a, b) -> {
            double ca = creditOf(a);
            double cb = creditOf(b);
            return Double.compare(cb, ca); // descending
        });
        return eligible;
    }

    private double creditOf(String region) {
        RegionState st = regionStates.get(region);
        return st != null ? st.credit() : this.currentBudget.credit(region);
    }

    /**
     * Background-lane allocation hook for deferred async work.
     * Records the remainder into the background async remainder estimator, then returns the
     * background async budget capped at the remainder and reduced by the current async debt.
     *
     * @param remainderOfConfiguredNanos nanoseconds left until the configured async pulse deadline
     * @return budget for new work after debt, never negative
     */
    public long beginBackgroundAsyncPhase(long remainderOfConfiguredNanos) {
        // The sample is recorded before the budget is computed, so the next evaluation's async
        // rate cap sees it.
        double sample = Math.max(0.0, remainderOfConfiguredNanos);
        bgAsyncRemainder.recordSample(sample);

        ComputeBudget b = this.currentBudget;
        long aEff = b.backgroundAsyncNanos();
        // Example: 5 ms background budget, 3 ms remaining and 1 ms debt give 2 ms; a negative
        // remainder gives 0.
        long capped = Math.min(aEff, Math.max(0L, remainderOfConfiguredNanos));
        long debt = asyncDebtNanos.get();
        return Math.max(0L, capped - debt);
    }

    /**
     * Updates async debt after a bounded pulse.
     *
     * @param pulseSpendNanos measured nanos consumed by this pulse
     * @param configuredAsyncNanos configured per-tick async budget, used as the debt baseline
     * @return updated async debt
     */
    public long endAsyncPulse(long pulseSpendNanos, long configuredAsyncNanos) {
        long spend = Math.max(0L, pulseSpendNanos);
        long aCfg = Math.max(1L, configuredAsyncNanos);
        // Debt is previous debt plus spend minus budget, floored at 0: 1 ms + 12 ms − 10 ms gives
        // 3 ms, and underspending pays debt down. A budget of 0 counts as 1 ns.
        return asyncDebtNanos.updateAndGet(prev -> Math.max(0L, prev + spend - aCfg));
    }

    /**
     * Returns the nanosecond budget available to background synchronous work in the current
     * tick turn, using the configured sync budget as the remainder.
     *
     * @return Nanoseconds available for background synchronous processing, or 0 if no allocation
     */
    public long beginBackgroundSyncSpan() {
        return beginBackgroundSyncSpan(this.currentBudget.configuredSyncNanos());
    }

    /**
     * Remainder-aware bg-sync allocation, mirroring
     * {@link #beginBackgroundAsyncPhase(long)}: capped at the time left in this tick and
     * reduced by the current sync debt.
     *
     * @param remainderOfConfiguredNanos nanoseconds remaining until the configured sync pulse deadline
     */
    public long beginBackgroundSyncSpan(long remainderOfConfiguredNanos) {
        ComputeBudget b = this.currentBudget;
        long sEff = b.backgroundSyncNanos();
        // No sync budget, such as under a pause or lack of headroom, or no time left gives 0
        // before debt is read.
        if (sEff <= 0L || remainderOfConfiguredNanos <= 0L) {
            // No background sync budget or no time left this tick
            return 0L;
        }
        long capped = Math.min(sEff, remainderOfConfiguredNanos);
        long debt = syncDebtNanos.get();
        return Math.max(0L, capped - debt);
    }

    /**
     * Records actual time spent in background sync work and updates sync debt.
     *
     * <p>Sync keeps the same debt shape as async: debt is spend-minus-budget carried
     * to the next tick turn.</p>
     *
     * @param bgSyncSpendNanos measured nanos consumed for RTP-owned tick-work
     * @param configuredSyncNanos per-tick sync budget
     * @return updated sync debt
     */
    public long endBackgroundSyncSpan(long bgSyncSpendNanos, long configuredSyncNanos) {
        return endBackgroundSyncSpan(bgSyncSpendNanos, bgSyncSpendNanos, configuredSyncNanos);
    }

    /**
     * Full-signature variant: {@code totalTickSpendNanos} (at least {@code bgSyncSpendNanos})
     * is charged to sync debt, while the background tick estimate learns from
     * {@code bgSyncSpendNanos} only.
     */
    public long endBackgroundSyncSpan(long bgSyncSpendNanos, long totalTickSpendNanos, long configuredSyncNanos) {
        long bgSpend = Math.max(0L, bgSyncSpendNanos);
        // Total spend is raised to at least the background spend; the background sample is
        // recorded in milliseconds.
        long totalSpend = Math.max(bgSpend, totalTickSpendNanos);
        long sCfg = Math.max(1L, configuredSyncNanos);
        this.rtpBgTickMs.recordSample(bgSpend / 1_000_000.0);
        return syncDebtNanos.updateAndGet(prev -> Math.max(0L, prev + totalSpend - sCfg));
    }

    /** Current async debt in nanoseconds. */
    public long asyncDebtNanos() {
        return asyncDebtNanos.get();
    }

    /** Current sync debt in nanoseconds. */
    public long syncDebtNanos() {
        return syncDebtNanos.get();
    }

    /**
     * Records the measured cost of a completed tick turn to update the estimates of
     * delta-T-async and delta-T-tick.
     *
     * @param asyncDurationNanos measured nanos spent on async work this turn
     * @param completedUnits number of units completed this turn
     * @param promotionsStarted number of promotions started this turn
     */
    public void recordTurnUnitCosts(long asyncDurationNanos, int completedUnits, int promotionsStarted) {
        // Costs without a region share one carry slot under the key "__global__".
        recordTurnUnitCosts("__global__", asyncDurationNanos, completedUnits, promotionsStarted);
    }

    /**
     * Records turn costs for an explicit region, carrying forward async time from previous
     * turns without completed units into the next completed-unit sample.
     */
    public void recordTurnUnitCosts(String region, long asyncDurationNanos, int completedUnits, int promotionsStarted) {
        // Negative durations are dropped entirely, including their completed units.
        if (asyncDurationNanos < 0L) {
            return;
        }
        String key = region != null ? region : "__global__";
        // A turn with no completed units banks its async time for the next turn that completes
        // some.
        if (completedUnits <= 0) {
            if (asyncDurationNanos > 0L) {
                turnAsyncCarryNanos.computeIfAbsent(key, k -> new AtomicLong(0L)).addAndGet(asyncDurationNanos);
            }
            return;
        }

        AtomicLong carrySlot = turnAsyncCarryNanos.get(key);
        long carried = carrySlot != null ? carrySlot.getAndSet(0L) : 0L;
        // Example: 3 ms banked plus 1 ms now over 2 units gives a 2 ms sample, never below 1 µs.
        long totalAsyncNanos = Math.max(0L, asyncDurationNanos + Math.max(0L, carried));

        double perUnitAsync = Math.max(1_000.0, (double) totalAsyncNanos / completedUnits);
        this.deltaTAsync.recordSample(perUnitAsync);

        // Update delta-T-tick as promotion amortization, proportional to promotions started per unit.
        double promCost = this.deltaTProm.mean();
        if (!Double.isNaN(promCost) && promCost > 0.0) {
            // The tick sample is the promotion cost times promotions per unit, capped at 1: 1
            // promotion over 4 units at 0.8 ms gives 0.2 ms. No sample is recorded until a
            // promotion cost exists.
            double promShare = Math.min(1.0, (double) Math.max(0, promotionsStarted) / completedUnits);
            this.deltaTTick.recordSample(promShare * promCost);
        }
    }

    /**
     * Records the tick cost of a promotion.
     */
    public void recordPromotionTickCost(long tickDurationNanos) {
        if (tickDurationNanos < 0L) {
            return;
        }
        // The promotion EWMA gets the raw duration; the tick EWMA gets the full duration when
        // empty and half of it after that.
        this.deltaTProm.recordSample(tickDurationNanos);
        // Also fold into delta-T-tick: the full cost when no estimate exists yet, half otherwise.
        double curTick = this.deltaTTick.mean();
        if (Double.isNaN(curTick) || curTick <= 0.0) {
            this.deltaTTick.recordSample(tickDurationNanos);
        } else {
            this.deltaTTick.recordSample(0.5 * tickDurationNanos);
        }
    }

    /** Test-only hook for deterministic direction/validation checks. */
    public void setUnitCostsForTesting(double deltaTAsyncNanos, double deltaTTickNanos, double deltaTPromNanos) {
        // Floors match the resolvers: 1 µs for async and promotion costs, 0 for tick cost.
        this.deltaTAsync.setMean(Math.max(1_000.0, deltaTAsyncNanos));
        this.deltaTTick.setMean(Math.max(0.0, deltaTTickNanos));
        this.deltaTProm.setMean(Math.max(1_000.0, deltaTPromNanos));
    }

    public void recordHotCapContraction(long nowNanos) {
        chunkMemorySlope.recordExclusionEvent(nowNanos);
    }

    /** Folds post-GC tenured occupancy into the fitted chunk memory slope. */
    public double recordPostGcMemorySample(int heldTickets, double postGcTenuredBytes, long nowNanos) {
        // A negative ticket count skips the fit and returns the current estimate.
        if (heldTickets < 0) {
            return chunkMemoryEstimateBytes();
        }
        return chunkMemorySlope.recordSample(heldTickets, postGcTenuredBytes, nowNanos);
    }

    private void updateChunkMemoryEstimate(ComputeSignals signals, long nowNanos) {
        // Only fresh post-GC samples are folded in, so stale readings are not counted twice.
        if (signals.postGcTenuredUsedBytes().isFresh()) {
            recordPostGcMemorySample(signals.totalHeldTickets(), signals.postGcTenuredUsedBytes().value(), nowNanos);
        }
    }

    public double chunkMemoryEstimateBytes() {
        return chunkMemorySlope.estimate();
    }

    public double chunkMemoryPriorBytes() {
        return chunkMemoryPriorBytes;
    }

    /**
     * Immediately force every limiter to its floor with the given lag and timestamp,
     * using {@link AimdLimiter#forceToFloor(long, long)}.
     */
    public void forceAllLimitersToFloor(long lagNanos, long nowNanos) {
        asyncLimiter.forceToFloor(lagNanos, nowNanos);
        syncLimiter.forceToFloor(lagNanos, nowNanos);
        generationLimiter.forceToFloor(lagNanos, nowNanos);
        hotScaleLimiter.forceToFloor(lagNanos, nowNanos);
        // The published async value is moved to the limiter floor, so the next hysteresis step is
        // measured from there.
        publishedAsyncNanos.set(Math.round(asyncLimiter.floor()));
        for (RegionState st : regionStates.values()) {
            if (st != null && st.hotLimiter() != null) {
                st.hotLimiter().forceToFloor(lagNanos, nowNanos);
            }
        }
    }

    /**
     * Maximum currently-open durationAtFloorNanos across the async, sync, generation and
     * per-region hot-cap limiters, measured at {@code nowNanos}.
     */
    public long maxDurationAtFloorNanos(long nowNanos) {
        // Hot scale is not included here, while region hot limiters are.
        long max = Math.max(asyncLimiter.durationAtFloorNanos(nowNanos),
                Math.max(syncLimiter.durationAtFloorNanos(nowNanos),
                        generationLimiter.durationAtFloorNanos(nowNanos)));
        for (RegionState st : regionStates.values()) {
            if (st != null && st.hotLimiter() != null) {
                max = Math.max(max, st.hotLimiter().durationAtFloorNanos(nowNanos));
            }
        }
        return max;
    }

    /**
     * Clears all limiter state, EWM estimates, credit accounting, and planned rates.
     * Forces the next evaluate() cycle to start fresh from configured defaults.
     */
    public void reset() {
        // Clears learned state, debt, credits, logs and counters. It does not change the signal
        // source or the active instance; the next evaluate starts from the configured default
        // budget.
        asyncLimiter.reset();
        syncLimiter.reset();
        generationLimiter.reset();
        hotScaleLimiter.reset();
        lastEvalNanos.set(Long.MIN_VALUE);
        lastCreditUpdateNanos.set(Long.MIN_VALUE);
        lastEvalFailureLogNanos.set(Long.MIN_VALUE);
        evaluationFailures.set(0L);
        lastFailureMessage.set("");
        asyncDebtNanos.set(0L);
        syncDebtNanos.set(0L);
        deltaTAsync.reset();
        deltaTTick.reset();
        deltaTProm.reset();
        bgAsyncRemainder.reset();
        rtpBgTickMs.reset();
        chunksPerEntry.reset();
        chunkMemorySlope.reset();
        lastBCpuBits.set(Double.doubleToRawLongBits(Double.NaN));
        consecutiveProcCpuHigh.set(0);
        asyncWasIdle.set(false);
        publishedAsyncNanos.set(ComputeSignals.DEFAULT_ASYNC_NANOS);
        regionStates.clear();
        turnAsyncCarryNanos.clear();
        lastLoggedReason.clear();
        lastLogTimeNanos.clear();
        breachCountsBySignal.clear();
        // Reset observability counters
        evaluationsTotal.set(0L);
        constrainedEvaluationsTotal.set(0L);
        maxConsumerSkewBits.set(Double.doubleToRawLongBits(1.0));
        lastDistinctConsumers = java.util.Collections.emptyMap();
        lastWouldBeAttributedRates = java.util.Collections.emptyMap();
        // Reset consumer attribution ledger and override
        consumerLedger.reset();
        useConsumerAttributionOverride = null;
        currentBudget = ComputeBudget.configuredDefault();
        lastSignals = null;
    }

    /**
     * One call per budget knob and one per region hot cap, keyed as "hotCap:" plus the region
     * name.
     */
    private void logTransitionsIfNeeded(ComputeBudget b, long nowNanos) {
        logKnobTransition(
                "backgroundAsync",
                b.asyncReason(),
                java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(b.configuredAsyncNanos()) + " ms",
                java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(b.effectiveAsyncNanos()) + " ms",
                nowNanos
        );
        logKnobTransition(
                "backgroundSync",
                b.syncReason(),
                java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(b.configuredSyncNanos()) + " ms",
                java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(b.effectiveSyncNanos()) + " ms",
                nowNanos
        );
        logKnobTransition(
                "promotionsPerTurn",
                b.promotionsReason(),
                String.valueOf(b.configuredPromotionsPerTurn()),
                String.valueOf(b.effectivePromotionsPerTurn()),
                nowNanos
        );
        logKnobTransition(
                "generationCap",
                b.generationReason(),
                String.valueOf(b.configuredGenerationCap()),
                String.valueOf(b.effectiveGenerationCap()),
                nowNanos
        );

        for (Map.Entry<String, GovernorReason> e : b.regionHotCapReasons().entrySet()) {
            String r = e.getKey();
            logKnobTransition(
                    "hotCap:" + r,
                    e.getValue(),
                    String.valueOf(b.regionConfiguredHotCaps().getOrDefault(r, 0)),
                    String.valueOf(b.regionHotCaps().getOrDefault(r, 0)),
                    nowNanos
            );
        }
    }

    private void logKnobTransition(String knob,
                                   GovernorReason reason,
                                   String cfgVal,
                                   String effVal,
                                   long nowNanos) {
        if (reason == null) {
            return;
        }

        // Recovery to CONFIGURED is logged at once with no cooldown. Other changes are logged at
        // most once per 60 s per knob, and lastLoggedReason changes only when a log is written, so
        // a suppressed change is tried again later.
        GovernorReason prev = lastLoggedReason.getOrDefault(knob, GovernorReason.CONFIGURED);
        if (prev == reason) {
            return;
        }

        if (reason == GovernorReason.CONFIGURED) {
            lastLoggedReason.put(knob, GovernorReason.CONFIGURED);
            RTPRuntime.log(Level.INFO,
                    String.format(Locale.ROOT,
                            "[RTP] Compute governor recovered %s to configured (%s).",
                            knob,
                            cfgVal));
            return;
        }

        Long lastTime = lastLogTimeNanos.get(knob);
        if (lastTime != null && nowNanos - lastTime < LOG_COOLDOWN_NANOS) {
            return;
        }

        lastLoggedReason.put(knob, reason);
        lastLogTimeNanos.put(knob, nowNanos);
        RTPRuntime.log(Level.INFO,
                String.format(Locale.ROOT,
                        "[RTP] Compute governor adjusted %s (%s): %s -> %s.",
                        knob,
                        reason.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                        cfgVal,
                        effVal));
    }

    private void incrementBreach(String signalName) {
        // merge starts at 1 for an unseen signal name and adds 1 otherwise.
        breachCountsBySignal.merge(signalName, 1L, Long::sum);
    }

    /**
     * Before any sample, per-unit async cost is the configured budget over promotions per turn: 10
     * ms over 8 gives 1.25 ms. Results never go below 1 µs.
     */
    private double resolveDeltaTAsyncNanos(long aCfg, int promCfg) {
        double v = this.deltaTAsync.mean();
        if (Double.isNaN(v) || v <= 0.0) {
            return Math.max(1_000.0, (double) aCfg / Math.max(1, promCfg));
        }
        return Math.max(1_000.0, v);
    }

    private double resolveDeltaTTickNanos() {
        double v = this.deltaTTick.mean();
        // Tick cost defaults to 0, so unit cost and the tick cap ignore it until promotions are
        // measured.
        return Double.isNaN(v) || v < 0.0 ? 0.0 : v;
    }

    private double resolveDeltaTPromNanos(long sCfg, int promCfg) {
        double v = this.deltaTProm.mean();
        if (Double.isNaN(v) || v <= 0.0) {
            // Before any sample, promotion cost is the sync budget over promotions per turn, at
            // least 1 µs.
            return Math.max(1_000.0, (double) sCfg / Math.max(1, promCfg));
        }
        return Math.max(1_000.0, v);
    }

    private double resolveEstimatedBgAsyncNanos(long aCfg) {
        double v = this.bgAsyncRemainder.mean();
        // Before any sample the full configured budget is assumed, and learned values are capped
        // at it.
        if (Double.isNaN(v) || v < 0.0) {
            return aCfg;
        }
        return Math.min(aCfg, v);
    }

    private static double clamp(double v, double min, double max) {
        // When min exceeds max, min wins.
        return Math.max(min, Math.min(max, v));
    }

    private static long clampLong(long v, long min, long max) {
        return Math.max(min, Math.min(max, v));
    }
}
