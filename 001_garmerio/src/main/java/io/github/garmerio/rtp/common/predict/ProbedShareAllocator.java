/*
 * Splits a per-tick sync time budget among work groups and turns each group's split into a
 * steering weight that tells the group whether to run its next due work now. A caller builds one
 * GroupSignal per active group and passes the batch to evaluate. For each group, evaluate updates
 * an adaptive limit that is halved on a breach and regrows linearly, caps the shares at a pool
 * sized by the thread count, lends any leftover to qualifying exclusive-thread owners, and
 * publishes an immutable AllocationSnapshot. Per-group limiter state persists between calls in a
 * concurrent map. That map is also changed by the split and merge hooks, and groups are evicted
 * after 60 s idle. Readers then call steeringWeightForGroup on the latest snapshot.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * Probed-Region Async Pool — global proportional-share allocator.
 *
 * <p>Pure allocation math, free of Minecraft types. Callers feed per-region signals in
 * and consume per-region allocations out; the steering weight decides whether a group
 * processes its next due work now.
 *
 * <h3>Terms</h3>
 * <ul>
 *   <li>s_cfg  = configured sync threshold S_cfg (nanos), default 10 ms.</li>
 *   <li>s_min  = configuration-floor S_min = min(minShareNanos, S_cfg).</li>
 *   <li>Θ      = distinct thread owners.</li>
 *   <li>K      = number of groups with a signal this evaluation.</li>
 *   <li>Π      = S_cfg · min(K, Θ).</li>
 *   <li>Bmax   = 25 ms cap on share plus loan.</li>
 * </ul>
 *
 * <h3>Steps (run each evaluation)</h3>
 * <ol>
 *   <li><b>Per-group AIMD + contribution gate</b> →
 *       adaptive limit s_k in [s_min, S_cfg].</li>
 *   <li><b>Nominal shares</b> sK = round(limitK) clamped to [s_min, S_cfg].</li>
 *   <li><b>Oversubscription</b>: if ΣsK &gt; Π, renormalise sK_eff ← Π·sK/ΣsK, eK = 0.</li>
 *   <li><b>Lending</b> only when ΣsK ≤ Π: the leftover is lent to exclusive-thread owners at
 *       their ceiling with unserved queued background work, scaled proportionally to requests.</li>
 *   <li><b>Snapshot</b> per-group weight wK = (sKb_eff+eK)/S_cfg and an {@link AllocationSnapshot}.</li>
 * </ol>
 */
public final class ProbedShareAllocator
{

    // ─────────────────────────── constants ───────────────────────────

    /** Default configured sync threshold S_cfg = 10 ms. */
    public static final long DEFAULT_CONFIGURED_SYNC_NANOS = TimeUnit.MILLISECONDS.toNanos(10);
    /** Cap Bmax on a group's share plus loan = 25 ms. */
    public static final long MAX_BORROWED_TOTAL_NANOS = TimeUnit.MILLISECONDS.toNanos(25);
    /** Lower bound of the breach contribution threshold, 0.5 ms. */
    public static final long HALF_MILLI_NANOS = TimeUnit.MICROSECONDS.toNanos(500); // 0.5 ms exactly
    /** Idle time after which a group's limiter state is evicted, 60 s. */
    public static final long GROUP_IDLE_EXPIRY_NANOS = TimeUnit.SECONDS.toNanos(60);
    /** After a breach, populated groups without queued interactive work wait 60 s before growing again. */
    public static final long POPULATED_GROWTH_COOLDOWN_NANOS = TimeUnit.SECONDS.toNanos(60);
    /** Loan no-breach bar = 10 s. */
    public static final long LOAN_NO_BREACH_NANOS = TimeUnit.SECONDS.toNanos(10);
    /** Loan overload-veto window = last 5 s. */
    public static final long OVERLOAD_VETO_WINDOW_NANOS = TimeUnit.SECONDS.toNanos(5);
    /** Backlog candidate aging threshold Dmax = 60 s unpaused. */
    public static final long CANDIDATE_AGING_NANOS = TimeUnit.SECONDS.toNanos(60);
    /** Backlog candidate non-selection cap Nmax = 8 evaluations. */
    public static final int CANDIDATE_MAX_DEFERRALS = 8;
    /** Steering threshold: a group processes now only when its weight reaches 0.5. */
    public static final double HEADROOM_STEERING_THRESHOLD = 0.5;
    /**
     * Full-recovery horizon used to derive the additive-increase rate: earning back the full
     * configured headroom (S_cfg − s_min) takes ~50 s.
     */
    public static final double FULL_RECOVERY_SECONDS = 50.0;

    // ─────────────────────────── inputs / outputs ───────────────────────────

    /**
     * Per-group rolling signal for one evaluation tick.
     *
     * <p>{@code exclusiveThreadInLastSecond} is true when the group held exclusive thread
     * ownership in the last second.
     */
    public record GroupSignal(
            String groupId,
            double interactiveNanosPerTick,
            double backgroundNanosPerTick,
            double recentTwoSecAttributedNanosPerTick,
            double queuedBackgroundNanos,
            boolean queuedInteractiveWork,
            int population,
            boolean breached,
            boolean exclusiveThreadInLastSecond)
    {
        /**
         * Normalises the inputs so the allocation maths never sees NaN or negative values: a null
         * id becomes the empty string (evaluate then skips that signal), bad timings become 0, and
         * a negative population becomes 0.
         */
        public GroupSignal
        {
            if (groupId == null) groupId = "";
            if (Double.isNaN(interactiveNanosPerTick) || interactiveNanosPerTick < 0.0) interactiveNanosPerTick = 0.0;
            if (Double.isNaN(backgroundNanosPerTick) || backgroundNanosPerTick < 0.0) backgroundNanosPerTick = 0.0;
            if (Double.isNaN(recentTwoSecAttributedNanosPerTick) || recentTwoSecAttributedNanosPerTick < 0.0) recentTwoSecAttributedNanosPerTick = 0.0;
            if (Double.isNaN(queuedBackgroundNanos) || queuedBackgroundNanos < 0.0) queuedBackgroundNanos = 0.0;
            population = Math.max(0, population);
        }
    }

    /** Per-group allocation + steering result for one tick. */
    public record GroupAllocation(
            String groupId,
            long limitNanos,            // s_k (nanos) before borrow/oversubscription
            long shareNanos,            // s_k (nanos) after effective-share downscale
            long backgroundShareNanos,  // s_k portion usable by managed background work
            long loanNanos,             // e_k (nanos) loan from the lendable pool
            long effectiveGroupBudgetNanos, // sK_eff + eK, the hard managed-work budget
            long outerThreadCeilingNanos // hard private wait ceiling for a borrowed slice
            , double weight,            // wK = (sKb_eff+eK)/S_cfg, contract [0, 2]
            double adjustedWeight,      // wK' = wK / (1 + population/4)
            int population,
            double interactiveNanosPerTick,
            double backgroundNanosPerTick,
            boolean exclusiveThread)
    {
    }

    /** Order-neutral steering weight read by the admission loop / pullers. */
    public record SteeringWeight(double weight, double adjustedWeight, double maxAdjustedWeightWithQueuedWork)
    {
        /**
         * With all three values at 0.5, shouldProcessNow passes both tests (0.5 ≥ 0.5 and 0.5 ≥
         * 0.25), so a holder of this constant always processes now.
         */
        public static final SteeringWeight DEFAULT_UNOWNED = new SteeringWeight(0.5, 0.5, 0.5);

        /** True iff this group should process its next due work now (weighted-fair steering). */
        public boolean shouldProcessNow()
        {
            // The 1e-9 slack keeps floating-point rounding from failing an exact tie. Example:
            // with a max adjusted weight of 0.8, a group with weight 1.0 and adjusted weight 0.4
            // passes both tests, because 1.0 ≥ 0.5 and 0.4 ≥ 0.5·0.8.
            return weight + 1e-9 >= HEADROOM_STEERING_THRESHOLD
                    && adjustedWeight + 1e-9 >= HEADROOM_STEERING_THRESHOLD * maxAdjustedWeightWithQueuedWork;
        }
    }

    /** Snapshot of the full evaluation. */
    public record AllocationSnapshot(
            long configuredSyncNanos,
            int activeGroups,
            int distinctThreads,
            long poolBudgetNanos,       // Π
            long lendablePoolNanos,
            long totalLentNanos,
            double maxAdjustedWeightWithQueuedWork,
            double fairnessIndexJ,
            double bystanderExposureMs,
            long breachesNotAttributedTotal,
            Map<String, GroupAllocation> groups)
    {
        /**
         * Used as the published snapshot before any evaluation when the allocator runs at the
         * default 10 ms. A fairness value of 1.0 and a max weight of 0.5 mean an empty round
         * steers every caller as neutral.
         */
        public static final AllocationSnapshot EMPTY = new AllocationSnapshot(
                DEFAULT_CONFIGURED_SYNC_NANOS, 0, 0, 0L, 0L, 0L, 0.5, 1.0, 0.0, 0L,
                Collections.emptyMap());

        /**
         * Copies the map in insertion order and wraps it as unmodifiable, so later changes to the
         * caller's map never reach a published snapshot. A null or empty map becomes the shared
         * empty map.
         */
        public AllocationSnapshot
        {
            groups = groups == null || groups.isEmpty()
                    ? Collections.emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(groups));
        }

        /** Steering read for a group id; unowned/unknown ids use no-op steering. */
        public SteeringWeight steeringWeightForGroup(String groupId, boolean permitsSaturated)
        {
            // A null id skips the lookup and falls through to the default weight instead of
            // querying the map.
            if (groupId != null)
            {
                GroupAllocation g = groups.get(groupId);
                if (g != null)
                    return new SteeringWeight(g.weight(), g.adjustedWeight(), maxAdjustedWeightWithQueuedWork);
            }
            // Unknown groups get a neutral 0.5 weight, which passes the steering threshold. When
            // permits are saturated they get 0, which fails it, so an unknown group is held back.
            double unsaturatedWeight = permitsSaturated ? 0.0 : 0.5;
            return new SteeringWeight(unsaturatedWeight, unsaturatedWeight, maxAdjustedWeightWithQueuedWork);
        }
    }

    // ─────────────────────────── per-group mutable state ───────────────────────────

    private record GroupState(
            double limitNanos,          // s_k
            double loanLimitNanos,      // l_k, the loan growth target
            long lastBreachNanos,       // last attributed breach
            long lastEvaluatedNanos,    // time of the last evaluation
            long lastActiveNanos,       // eviction TTL anchor
            double interactiveNanosPerTick,
            double backgroundNanosPerTick)
    {
    }

    /**
     * Limiter state keyed by group id, and the only state carried from one evaluation to the next.
     * evaluate, recordSplit and recordMerge write it, and evictExpiredGroups removes entries that
     * have been idle for 60 s.
     */
    private final ConcurrentHashMap<String, GroupState> groupStates = new ConcurrentHashMap<>();
    /** Last overload time (Long.MIN_VALUE = never). */
    private final AtomicLong lastAnyOverloadNanos = new AtomicLong(Long.MIN_VALUE);
    /**
     * Cumulative count of breaches whose trailing 2-second attribution fell below the contribution
     * threshold. Only reset() clears it, and every snapshot copies its current value.
     */
    private final AtomicLong breachesNotAttributedTotal = new AtomicLong();
    /**
     * Counts that the allocator only stores; they change only through the record hooks and
     * reset().
     */
    private final AtomicLong deferredTotal = new AtomicLong();
    private final AtomicLong agedTotal = new AtomicLong();
    /**
     * Kept so that reset() restores the same empty snapshot the constructor published.
     */
    private final AllocationSnapshot emptySnapshot;
    /**
     * Volatile so that a thread reading latestSnapshot() sees the whole snapshot most recently
     * assigned, without locking.
     */
    private volatile AllocationSnapshot latestSnapshot;

    public ProbedShareAllocator()
    {
        this(DEFAULT_CONFIGURED_SYNC_NANOS);
    }

    /** Construct with a non-default configured sync (used by the empty snapshot). */
    public ProbedShareAllocator(long defaultConfiguredSyncNanos)
    {
        // Values below 1000 ns (1 µs) are raised to that floor. The same floor is applied to S_cfg
        // in evaluate, so later weight divisions by S_cfg never divide by zero.
        long resolvedDefaultSyncNanos = Math.max(1000L, defaultConfiguredSyncNanos);
        // Reuses the shared EMPTY constant only when the resolved value equals the default; any
        // other value gets its own empty snapshot that carries that S_cfg.
        this.emptySnapshot = resolvedDefaultSyncNanos == DEFAULT_CONFIGURED_SYNC_NANOS
                ? AllocationSnapshot.EMPTY
                : new AllocationSnapshot(resolvedDefaultSyncNanos, 0, 0, 0L, 0L, 0L,
                0.5, 1.0, 0.0, 0L, Collections.emptyMap());
        this.latestSnapshot = emptySnapshot;
    }

    // ─────────────────────────── main evaluation ───────────────────────────

    /**
     * Run one adaptive-sync evaluation tick.
     *
     * @param configuredSyncNanos  S_cfg.
     * @param minShareNanos        configured minimum share → S_min = min(this, S_cfg).
     * @param distinctThreads      Θ, distinct thread owners.
     * @param anyExternalOverloadNow true iff an external overload is happening now
     *                             (sets the loan overload-veto anchor).
     * @param permitsSaturated     whether managed permits are saturated (loan veto condition).
     * @param signals              per-group rolling signals.
     * @param nowNanos             monotonic clock (eviction + no-breach windows).
     */
    public AllocationSnapshot evaluate(
            long configuredSyncNanos,
            long minShareNanos,
            int distinctThreads,
            boolean anyExternalOverloadNow,
            boolean permitsSaturated,
            Collection<GroupSignal> signals,
            long nowNanos)
    {
        return evaluate(configuredSyncNanos, minShareNanos, distinctThreads, anyExternalOverloadNow,
                permitsSaturated, signals, Function.identity(), nowNanos);
    }

    /**
     * Adapter overload that lets callers pass their own signal type without forcing
     * a conversion to {@link GroupSignal} at every call site. The signal adapter
     * maps each entry to a {@link GroupSignal}.
     *
     * @param <S> caller's signal type.
     */
    public <S> AllocationSnapshot evaluate(
            long configuredSyncNanos,
            long minShareNanos,
            int distinctThreads,
            boolean anyExternalOverloadNow,
            boolean permitsSaturated,
            Collection<S> rawSignals,
            Function<S, GroupSignal> signalAdapter,
            long nowNanos)
    {
        // S_min is clamped to at least 1 ns and at most S_cfg. Example: S_cfg = 10 ms and minShare
        // = 2 ms give a new-group prior of 5 ms, a contribution threshold of 1 ms and a recovery
        // rate of 0.16 ms per second.
        final long sCfg = Math.max(1000L, configuredSyncNanos);
        final long sMin = Math.max(1L, Math.min(minShareNanos, sCfg));
        // New groups start at max(s_min, S_cfg/2) with zero loan.
        final double newGroupPrior = Math.max(sMin, 0.5 * sCfg);
        // Contribution floor ε = max(0.5 ms, S_cfg/10); AIMD recovery rate
        // δ = (S_cfg − S_min)/FULL_RECOVERY_SECONDS, so each non-breach interval claws back δ·dt.
        final double contributionThreshold = Math.max(HALF_MILLI_NANOS, sCfg / 10.0);
        final double stdRatePerSec = Math.max(0.0, (sCfg - sMin) / FULL_RECOVERY_SECONDS);

        // Evict expired group entries (E idle time) before processing.
        evictExpiredGroups(nowNanos);

        // Records the external overload before the early return, so the 5-second lending veto
        // holds even across a round with no signals.
        if (anyExternalOverloadNow) lastAnyOverloadNanos.set(nowNanos);

        // Returns early without touching group state (only eviction ran), yet still reports the
        // thread count and the cumulative unattributed-breach counter and publishes the empty
        // result.
        if (rawSignals == null || rawSignals.isEmpty() || signalAdapter == null)
        {
            AllocationSnapshot empty = new AllocationSnapshot(
                    sCfg, 0, Math.max(0, distinctThreads), 0L, 0L, 0L, 0.5, 1.0, 0.0,
                    breachesNotAttributedTotal.get(), Collections.emptyMap());
            latestSnapshot = empty;
            return empty;
        }

        // ── Step 1+2: per-group AIMD + contribution gate ──
        Map<String, GroupSignal> signalById = new LinkedHashMap<>();
        // LinkedHashMaps keep the signals' iteration order. That order decides which groups
        // receive the last of the lendable pool when the guard in the loan pass truncates a loan.
        Map<String, Long> rawShares = new LinkedHashMap<>();
        Map<String, Long> rawBgShares = new LinkedHashMap<>();
        Map<String, Long> limitNanosMap = new LinkedHashMap<>();
        long sumRawShares = 0L;
        for (S rawSig : rawSignals)
        {
            if (rawSig == null) continue;
            GroupSignal sig = signalAdapter.apply(rawSig);
            // Signals with an empty id are skipped, so signals whose id was null (mapped to empty
            // by the record) never get state.
            if (sig == null || sig.groupId().isEmpty()) continue;
            String id = sig.groupId();
            signalById.put(id, sig);

            GroupState prev = groupStates.get(id);
            // Stored limits are re-clamped to the current S_min and S_cfg, because the
            // configuration passed in can change between calls. Limits of new groups start at the
            // prior, and their loan limits start at 0.
            double limit = prev != null ? clamp(prev.limitNanos(), sMin, sCfg) : newGroupPrior;
            double loanLimit = prev != null ? clamp(prev.loanLimitNanos(), 0.0, sCfg) : 0.0;
            long lastBreach = prev != null ? prev.lastBreachNanos() : Long.MIN_VALUE;
            // dt since the last evaluation; 0.25 s when there is no earlier evaluation to measure from.
            double dtSec = prev == null || nowNanos <= prev.lastEvaluatedNanos()
                    ? 0.25 : (nowNanos - prev.lastEvaluatedNanos()) / 1_000_000_000.0;

            if (sig.breached())
            {
                // Every breach, attributed or not, refreshes the overload anchor, which then
                // blocks all lending for the next 5 s.
                lastAnyOverloadNanos.set(nowNanos);
                // Any breach halves the loan limit.
                loanLimit = 0.5 * loanLimit;
                // Decrease the share only if the trailing 2 seconds attributed at least the
                // contribution threshold of work to this group.
                if (sig.recentTwoSecAttributedNanosPerTick() >= contributionThreshold)
                {
                    // Multiplicative decrease, floored at S_min. Example: 8 ms becomes 4 ms; with
                    // S_min = 2 ms, 3 ms becomes 2 ms, not 1.5 ms. Only this branch sets the
                    // breach time that the cooldown and the loan checks read.
                    limit = Math.max(sMin, 0.5 * limit);
                    lastBreach = nowNanos;
                }
                else
                {
                    // When the group's share of recent load is too small to blame, the limit and
                    // breach time stay unchanged and only the counter moves; the loan limit has
                    // still been halved.
                    breachesNotAttributedTotal.incrementAndGet();
                }
            }
            else if (prev != null)
            {
                // Groups with at most one occupant or with queued interactive work grow at the full
                // AIMD rate; other populated groups grow at a quarter of it, counted from the later of
                // the last evaluation and the end of the post-breach cooldown.
                boolean canGrowFullRate = sig.population() <= 1 || sig.queuedInteractiveWork();
                // A brand-new group (prev == null) never grows on its first round; it stays at the
                // prior until its next evaluation.
                if (canGrowFullRate)
                {
                    // Full-rate growth uses dtSec, which is 0.25 s when the clock has not advanced
                    // past the previous evaluation. Example: 4 ms plus 0.16 ms/s over 2 s gives
                    // 4.32 ms, capped at S_cfg.
                    limit = Math.min(sCfg, limit + stdRatePerSec * dtSec);
                }
                else
                {
                    // A group with no recorded breach has no cooldown, so growth counts from the
                    // last evaluation alone.
                    long cooldownEndNanos = lastBreach != Long.MIN_VALUE
                            ? lastBreach + POPULATED_GROWTH_COOLDOWN_NANOS : Long.MIN_VALUE;
                    long growthStartNanos = Math.max(prev.lastEvaluatedNanos(), cooldownEndNanos);
                    // Growth waits until both the previous evaluation and the cooldown end are
                    // behind now. Example: breach at t, last evaluation at t+61 s, now t+62 s
                    // gives 1 s of eligible time and +0.04 ms at the quarter rate.
                    if (nowNanos > growthStartNanos)
                    {
                        double eligibleDtSec = (nowNanos - growthStartNanos) / 1_000_000_000.0;
                        limit = Math.min(sCfg, limit + 0.25 * stdRatePerSec * eligibleDtSec);
                    }
                }
            }

            // Example: a limit of 10 ms with 3 ms of measured interactive cost gives sK = 10 ms
            // and a background share sKb of 7 ms. Interactive cost above sK leaves sKb at 0.
            long sK = clampLong(Math.round(limit), sMin, sCfg);
            long cKi = Math.max(0L, Math.round(sig.interactiveNanosPerTick()));
            long sKb = Math.max(0L, sK - cKi);

            // State is written each round with lastActive set to now, so only groups missing from
            // signals for over 60 s are evicted. The write also replaces any loan-limit growth
            // from earlier in this round.
            groupStates.put(id, new GroupState(limit, loanLimit, lastBreach, nowNanos, nowNanos,
                    sig.interactiveNanosPerTick(), sig.backgroundNanosPerTick()));
            // The rounded limit, taken before oversubscription scaling, is reported as limitNanos
            // and is the base of the fairness ratio.
            limitNanosMap.put(id, Math.round(limit));
            rawShares.put(id, sK);
            rawBgShares.put(id, sKb);
            sumRawShares += sK;
        }

        int kCount = signalById.size();
        int theta = Math.max(0, distinctThreads);
        // Π counts only groups that can actually run in parallel, so a zero thread count gives Π =
        // 0 and forces the oversubscribed branch with scale 0. Example: K = 3, Θ = 2 and S_cfg =
        // 10 ms give Π = 20 ms.
        long poolPi = sCfg * (long) Math.min(kCount, theta);
        Map<String, Long> effectiveShares = new LinkedHashMap<>();
        Map<String, Long> effectiveBgShares = new LinkedHashMap<>();
        Map<String, Long> loans = new LinkedHashMap<>();
        long lendablePoolL = 0L;
        long totalLent = 0L;
        long lastOverload = lastAnyOverloadNanos.get();
        // The now ≥ lastOverload check ignores an anchor that lies in the future, for example
        // after a clock reset, instead of treating it as recent.
        boolean anyOverloadLast5s = anyExternalOverloadNow
                || (lastOverload != Long.MIN_VALUE && nowNanos >= lastOverload
                    && (nowNanos - lastOverload) < OVERLOAD_VETO_WINDOW_NANOS);

        // Example: shares of 10, 10 and 5 ms against Π = 20 ms give a scale of 0.8 and shares of
        // 8, 8 and 4 ms. Flooring keeps the scaled total at or under Π.
        if (sumRawShares > poolPi)
        {
            // ── Oversubscribed: scale down all shares, no loans (eK = 0). ──
            double scale = sumRawShares > 0L ? (double) poolPi / (double) sumRawShares : 0.0;
            for (Map.Entry<String, GroupSignal> e : signalById.entrySet())
            {
                String id = e.getKey();
                GroupSignal sig = e.getValue();
                long scaledShare = Math.max(0L, (long) Math.floor(rawShares.get(id) * scale));
                long cKi = Math.max(0L, Math.round(sig.interactiveNanosPerTick()));
                // The background share is scaled too, then capped at the scaled share minus
                // interactive cost, so it never exceeds what the shrunken share leaves.
                long scaledBg = Math.min(
                        (long) Math.floor(rawBgShares.get(id) * scale),
                        Math.max(0L, scaledShare - cKi));
                effectiveShares.put(id, scaledShare);
                effectiveBgShares.put(id, Math.max(0L, scaledBg));
                loans.put(id, 0L);
            }
        }
        else
        {
            // ── Not oversubscribed: nominal shares + loan lending. ──
            effectiveShares.putAll(rawShares);
            effectiveBgShares.putAll(rawBgShares);
            // Only the unclaimed part of Π can be lent. Example: K = 2, Θ = 2, shares of 10 and 5
            // ms give Π = 20 ms and a lendable pool of 5 ms.
            lendablePoolL = Math.max(0L, poolPi - sumRawShares);

            // Borrow-eligible = exclusive-thread owners at their ceiling that left
            // queued background work unpaid in the last second.
            Map<String, Double> loanRequests = new LinkedHashMap<>();
            double sumLoanRequests = 0.0;
            for (Map.Entry<String, GroupSignal> e : signalById.entrySet())
            {
                String id = e.getKey();
                GroupSignal sig = e.getValue();
                GroupState st = groupStates.get(id);
                long sK = effectiveShares.get(id);
                long sKb = effectiveBgShares.get(id);

                // Every condition must hold: background work is queued beyond sKb, the share is at
                // S_cfg, there was no attributed breach in 10 s, the group had an exclusive
                // thread, there was no overload in 5 s, and permits are free.
                boolean hasQueuedExcess = sig.queuedBackgroundNanos() > sKb;
                boolean atCeiling = sK >= sCfg;
                boolean noRecentBreach = st.lastBreachNanos() == Long.MIN_VALUE
                        || (nowNanos >= st.lastBreachNanos()
                            && (nowNanos - st.lastBreachNanos()) >= LOAN_NO_BREACH_NANOS);
                // Lending also requires no recent overload and unsaturated permits.
                boolean eligible = lendablePoolL > 0L && hasQueuedExcess && atCeiling
                        && noRecentBreach && sig.exclusiveThreadInLastSecond()
                        && !anyOverloadLast5s && !permitsSaturated;

                if (eligible)
                {
                    // The loan limit grows by max(S_min, per-second rate) on each eligible round,
                    // not per second, capped at S_cfg. It is stored even when no loan is later
                    // granted. Example: 0 plus max(2 ms, 0.16 ms) gives 2 ms.
                    double nextLoanLimit = Math.min(sCfg,
                            st.loanLimitNanos() + Math.max(sMin, stdRatePerSec));
                    groupStates.put(id, new GroupState(st.limitNanos(), nextLoanLimit,
                            st.lastBreachNanos(), st.lastEvaluatedNanos(),
                            st.lastActiveNanos(), st.interactiveNanosPerTick(),
                            st.backgroundNanosPerTick()));
                    // Headroom left under the 25 ms share-plus-loan cap. Example: sK = 10 ms
                    // leaves 15 ms, so the request is min(10, 15, loan limit 2 ms, queued excess),
                    // which is 2 ms.
                    long cap25 = Math.max(0L, MAX_BORROWED_TOTAL_NANOS - sK);
                    double qExcess = Math.max(0.0, sig.queuedBackgroundNanos() - sKb);
                    double req = Math.min(Math.min(sCfg, cap25), Math.min(nextLoanLimit, qExcess));
                    if (req > 0.0)
                    {
                        loanRequests.put(id, req);
                        sumLoanRequests += req;
                    }
                }
                else
                {
                    if (sig.exclusiveThreadInLastSecond() && !anyOverloadLast5s && !permitsSaturated)
                    {
                        // No reset here; the loan pass below assigns every group.
                    }
                    else
                    {
                        // These groups record no loan request, so the second pass assigns them 0
                        // as well.
                        loans.put(id, 0L);
                    }
                }
            }

            // The scale is capped at 1 so no group gets more than it asked for. Example: requests
            // of 4 and 6 ms against a 5 ms pool give a scale of 0.5 and loans of 2 and 3 ms.
            double loanScale = sumLoanRequests > 0.0 ? Math.min(1.0, (double) lendablePoolL / sumLoanRequests) : 0.0;
            for (String id : signalById.keySet())
            {
                double req = loanRequests.getOrDefault(id, 0.0);
                long sK = effectiveShares.get(id);
                long maxAllowedLoan = Math.max(0L, Math.min(sCfg, MAX_BORROWED_TOTAL_NANOS - sK));
                // The 1e-6 nudge stops a product such as 2.9999999 from flooring one nanosecond
                // short. The clamp applies the S_cfg and 25 ms caps again.
                long eK = clampLong((long) Math.floor(req * loanScale + 1e-6), 0L, maxAllowedLoan);
                // A final guard keeps the loan total within the pool despite rounding; groups
                // earlier in order are served first.
                if (totalLent + eK > lendablePoolL) eK = Math.max(0L, lendablePoolL - totalLent);
                loans.put(id, eK);
                totalLent += eK;
            }
        }

        // ── Per-group weight + snapshot ──
        Map<String, GroupAllocation> allocations = new LinkedHashMap<>();
        double maxAdjWeightQueued = 0.0;
        double maxAdjWeightAny = 0.0;
        double sumXk = 0.0;
        double sumXkSq = 0.0;
        int activeWorkRegions = 0;
        double sumWeightedBgMs = 0.0;
        long sumPopulation = 0L;

        for (Map.Entry<String, GroupSignal> e : signalById.entrySet())
        {
            String id = e.getKey();
            GroupSignal sig = e.getValue();
            long limitK = limitNanosMap.get(id);
            long sK = effectiveShares.get(id);
            long sKb = effectiveBgShares.get(id);
            // Groups assigned no loan default to 0 here.
            long eK = loans.getOrDefault(id, 0L);
            long effGroupBudget = sK + eK;
            // Borrowing exclusive owners may wait up to min(2·S_cfg, Bmax, sK+eK); all others S_cfg.
            long outerCeiling = eK > 0L && sig.exclusiveThreadInLastSecond()
                    ? Math.min(Math.min(2L * sCfg, MAX_BORROWED_TOTAL_NANOS), sK + eK) : sCfg;

            // Steering weight: background budget plus loan, relative to S_cfg.
            double wK = clamp((double) (sKb + eK) / (double) sCfg, 0.0, 2.0);
            // Crowd penalty 1/(1+R_k/4).
            double wPrimeK = wK / (1.0 + ((double) sig.population()) / 4.0);
            maxAdjWeightAny = Math.max(maxAdjWeightAny, wPrimeK);
            // Tracks the largest adjusted weight among groups that still have queued background
            // work; steering compares each group against half of it.
            if (sig.queuedBackgroundNanos() > 0.0)
                maxAdjWeightQueued = Math.max(maxAdjWeightQueued, wPrimeK);

            // Observed allocation for Jain fairness: x_k = (measured c_k) / max(1, s_k).
            double cK = sig.interactiveNanosPerTick() + sig.backgroundNanosPerTick();
            if (cK > 0.0)
            {
                // The divisor is at least 1 ns, so a zero limit cannot divide by zero. Groups with
                // no measured cost are left out of the fairness count.
                double xK = cK / Math.max(1.0, (double) limitK);
                sumXk += xK;
                sumXkSq += xK * xK;
                activeWorkRegions++;
            }
            if (sig.population() > 0)
            {
                // Background cost is weighted by occupants, so crowded groups dominate the
                // exposure mean. Example: population 2 at 3 ms plus population 1 at 0 ms gives 6/3
                // = 2 ms.
                double bgMs = sig.backgroundNanosPerTick() / 1_000_000.0;
                sumWeightedBgMs += sig.population() * bgMs;
                sumPopulation += sig.population();
            }

            allocations.put(id, new GroupAllocation(id, limitK, sK, sKb, eK, effGroupBudget,
                    outerCeiling,
                    wK,
                    wPrimeK, sig.population(),
                    sig.interactiveNanosPerTick(), sig.backgroundNanosPerTick(),
                    sig.exclusiveThreadInLastSecond()));
        }

        // When no group has queued work, the largest weight overall is used, so steering still has
        // a reference point.
        double effectiveMaxWPrime = maxAdjWeightQueued > 0.0 ? maxAdjWeightQueued : maxAdjWeightAny;
        // Jain's index (Σx)²/(n·Σx²) equals 1 when all ratios match. Example: ratios of 1 and 0.5
        // give 2.25/2.5 = 0.9. It defaults to 1 when there is no active work.
        double jainJ = activeWorkRegions > 0 && sumXkSq > 0.0 ? (sumXk * sumXk) / (activeWorkRegions * sumXkSq) : 1.0;
        // Bystander exposure: population-weighted mean background tick exposure in ms.
        double exposureE = sumPopulation > 0 ? (sumWeightedBgMs / (double) sumPopulation) : 0.0;
        AllocationSnapshot snapshot = new AllocationSnapshot(
                sCfg, kCount, theta, poolPi, lendablePoolL, totalLent, effectiveMaxWPrime,
                clamp(jainJ, 0.0, 1.0), Math.max(0.0, exposureE),
                breachesNotAttributedTotal.get(), allocations);
        // Publishing through the volatile field makes this snapshot the one latestSnapshot()
        // returns until the next evaluation or reset.
        latestSnapshot = snapshot;
        return snapshot;
    }

    // ─────────────────────────── state hooks ───────────────────────────

    /**
     * Seed limiter state on split: the new group starts at the lower of the old group's limit
     * and half the configured sync, with no loan and the old group's last breach.
     */
    public void recordSplit(String oldGroupId, String newGroupId, long configuredSyncNanos, long nowNanos)
    {
        if (newGroupId == null || newGroupId.isEmpty()) return;
        // Example: with S_cfg = 10 ms, an old limit of 3 ms seeds the new group at 3 ms, while an
        // unknown old id seeds it at 5 ms. Recent load figures start at 0.
        double prior = 0.5 * Math.max(1000L, configuredSyncNanos);
        GroupState old = oldGroupId != null ? groupStates.get(oldGroupId) : null;
        double startLimit = old != null ? Math.min(old.limitNanos(), prior) : prior;
        long lastBreach = old != null ? old.lastBreachNanos() : Long.MIN_VALUE;
        // An existing entry for the new id is overwritten, and the old group's state is left
        // untouched.
        groupStates.put(newGroupId, new GroupState(startLimit, 0.0, lastBreach, nowNanos, nowNanos, 0.0, 0.0));
    }

    /** Merge limiter state: the survivor takes the more conservative limit and the later breach. */
    public void recordMerge(String survivingGroupId, String absorbedGroupId, long nowNanos)
    {
        // A merge of a group into itself, or with a null id, does nothing.
        if (survivingGroupId == null || absorbedGroupId == null || survivingGroupId.equals(absorbedGroupId)) return;
        // The absorbed entry is removed before the survivor is updated. If there was none, the
        // call returns early and leaves the survivor unchanged.
        GroupState b = groupStates.remove(absorbedGroupId);
        if (b == null) return;
        groupStates.compute(survivingGroupId, (k, a) -> {
            // A survivor with no state adopts the absorbed group's limits and breach time, with
            // timestamps refreshed to now.
            if (a == null)
                return new GroupState(b.limitNanos(), b.loanLimitNanos(), b.lastBreachNanos(),
                        nowNanos, nowNanos, b.interactiveNanosPerTick(), b.backgroundNanosPerTick());

            // Taking the minimum limits and the maximum breach time keeps the survivor as cautious
            // as its stricter half. Long.MIN_VALUE loses to any real breach time, while load rates
            // are summed.
            double mergedLimit = Math.min(a.limitNanos(), b.limitNanos());
            double mergedLoanLimit = Math.min(a.loanLimitNanos(), b.loanLimitNanos());
            long mergedBreach = Math.max(a.lastBreachNanos(), b.lastBreachNanos());
            return new GroupState(mergedLimit, mergedLoanLimit, mergedBreach, nowNanos, nowNanos,
                    a.interactiveNanosPerTick() + b.interactiveNanosPerTick(),
                    a.backgroundNanosPerTick() + b.backgroundNanosPerTick());
        });
    }

    /** Aging rule: a candidate ages out after ≥Nmax deferrals OR ≥Dmax of unpaused time. */
    public static boolean isCandidateAged(int deferralCount, long unpausedDeferredNanos)
    {
        // Either limit alone ages a candidate out. Example: 8 deferrals qualify even with no
        // unpaused time, and so does 60 s of unpaused time after just one deferral.
        return deferralCount >= CANDIDATE_MAX_DEFERRALS
                || unpausedDeferredNanos >= CANDIDATE_AGING_NANOS;
    }

    /**
     * Counts kept only for reporting; they feed no allocation and change only through these hooks
     * and reset().
     */
    public void recordCandidateDeferred() { deferredTotal.incrementAndGet(); }

    public void recordCandidateAged() { agedTotal.incrementAndGet(); }

    public long deferredTotal() { return deferredTotal.get(); }

    public long agedTotal() { return agedTotal.get(); }

    public long breachesNotAttributedTotal() { return breachesNotAttributedTotal.get(); }

    /** Latest evaluation snapshot. */
    public AllocationSnapshot latestSnapshot() { return latestSnapshot; }

    /** Number of group limiter entries currently tracked, after evicting expired ones. */
    public int trackedGroupCount(long nowNanos)
    {
        // Evicts first so that groups idle past 60 s are not counted.
        evictExpiredGroups(nowNanos);
        return groupStates.size();
    }

    /** Read back the current AIMD limit for a group, or null. */
    public Double currentGroupLimitNanos(String groupId)
    {
        // Returns the raw stored limit, which evaluate only re-clamps to the current range when it
        // next reads it. Null ids and unknown groups give null.
        GroupState st = groupId != null ? groupStates.get(groupId) : null;
        return st != null ? st.limitNanos() : null;
    }

    /** Drop all limiter state, counters and the overload anchor. */
    public void reset()
    {
        groupStates.clear();
        // Clearing the overload anchor lifts any lending veto immediately.
        lastAnyOverloadNanos.set(Long.MIN_VALUE);
        breachesNotAttributedTotal.set(0L);
        deferredTotal.set(0L);
        agedTotal.set(0L);
        // Restores the empty snapshot from construction, so it keeps the configured S_cfg.
        latestSnapshot = emptySnapshot;
    }

    private void evictExpiredGroups(long nowNanos)
    {
        groupStates.entrySet().removeIf(e -> {
            GroupState st = e.getValue();
            // Entries with a lastActive time in the future are kept. Otherwise an entry is removed
            // only when it has been idle for strictly more than 60 s.
            return st == null || (nowNanos >= st.lastActiveNanos()
                    && (nowNanos - st.lastActiveNanos()) > GROUP_IDLE_EXPIRY_NANOS);
        });
    }

    private static double clamp(double v, double min, double max)
    {
        // When min exceeds max, the result is min.
        return Math.max(min, Math.min(max, v));
    }

    private static long clampLong(long v, long min, long max)
    {
        return Math.max(min, Math.min(max, v));
    }
}
