/*
 * Governs when each region filters candidate positions before reading them, and caps how many
 * synchronous immediate generations run at once. Cost estimators per region are fed through the
 * record methods, and shouldPrefilter turns their current values into a PREFILTER or BYPASS
 * decision via a shared rule. Permits come from tryAcquirePermit or acquirePermit and reserve both
 * a per-region slot and a server-wide slot. Closing a permit frees both slots and hands them to
 * queued waiters. All governors share the static registry, server-wide counter and waiter queue.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.common.governor.ComputeBudget;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.github.garmerio.rtp.common.predict.BernoulliEstimator;
import io.github.garmerio.rtp.common.predict.CostContext;
import io.github.garmerio.rtp.common.predict.EwmaEstimator;
import io.github.garmerio.rtp.common.tools.GenerationBudget;
import io.github.garmerio.rtp.common.tools.ServerHealthGate;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-region Immediate Load governor. Tracks live costs of filesystem reads, native
 * load-ticket loading, predicate rejection rate, and enforces a server-wide cap on concurrent
 * synchronous immediate generations.
 *
 * <p>The prefilter decision uses the comparative-cost inequality in {@link #shouldPrefilter}.</p>
 */
public final class ImmediateLoadGovernor {

    /**
     * Fallback costs used in three places: as missing context values in the decision rule, as the
     * defaults given to the estimators, and as replacements for invalid samples in
     * recordNativeLoad.
     */
    public static final double DEFAULT_FILE_READ_MS = 2.5;

    public static final double DEFAULT_NATIVE_LOAD_MS = 15.0;
    public static final double DEFAULT_NATIVE_SYNC_MS = 1.0;
    public static final double DEFAULT_REJECT_RATE = 0.05;

    /** Max concurrent sync immediate generations per region. */
    public static final int MAX_REGIONAL_PERMITS = 1;

    /** Max concurrent sync immediate generations server-wide. */
    public static final int MAX_GLOBAL_PERMITS = 2;

    /** Per-region governors, keyed by region name. */
    private static final ConcurrentHashMap<String, ImmediateLoadGovernor> REGISTRY = new ConcurrentHashMap<>();

    /**
     * Server-wide count of permits held across all regions. It goes up only in tryAcquirePermit
     * and comes down on rollback there or on permit close; resetAll forces it back to zero.
     */
    private static final java.util.concurrent.atomic.AtomicInteger SERVER_POOL_PERMITS_USED =
            new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * One queue shared by every region, so a freed slot in any region can satisfy a waiter from
     * another region.
     */
    private static final java.util.concurrent.ConcurrentLinkedQueue<QueuedRequest> WAITERS =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /**
     * Keeps the requesting governor so a drain started by any region retries against that region's
     * own counters. The deadline is an absolute wall-clock time.
     */
    private static final class QueuedRequest {
        final ImmediateLoadGovernor governor;
        final java.util.concurrent.CompletableFuture<GenerationPermit> future;
        final long deadlineMs;
        final java.util.function.DoubleSupplier msptSupplier;

        QueuedRequest(ImmediateLoadGovernor governor, java.util.concurrent.CompletableFuture<GenerationPermit> future, long deadlineMs, java.util.function.DoubleSupplier msptSupplier) {
            this.governor = governor;
            this.future = future;
            this.deadlineMs = deadlineMs;
            this.msptSupplier = msptSupplier;
        }
    }



    /** Unified ledger governor for comparative prefilter decisions. */
    public enum Decision { PREFILTER, BYPASS }

    /**
     * Rules are applied in order, and the first match wins. Predicate-constrained searches always
     * prefilter, and so does an overloaded tick. Otherwise prefilter only when the rejection rate
     * beats the break-even ratio of file-read cost to weighted native cost.
     */
    private static final io.github.garmerio.rtp.common.predict.ComparativeCostGovernor<Decision>
            COMPARATIVE_GOVERNOR =
            io.github.garmerio.rtp.common.predict.ComparativeCostGovernor.of(ctx -> {
                // The boolean travels as 1.0 or 0.0, so testing above 0.5 reads it back.
                if (ctx.get("isPredicateConstrained", 0.0) > 0.5) return Decision.PREFILTER;

                double mspt = ctx.get("mspt", 20.0);
                double knee = ctx.get("cpuTarget", ComputeBudget.DEFAULT_PREFILTER_KNEE_MS);
                if (mspt > knee) return Decision.PREFILTER;

                // Inequality check
                double pReject = ctx.get("pReject", 0.0);
                double cFile = ctx.get("cFile", DEFAULT_FILE_READ_MS);
                double cNative = ctx.get("cNative", DEFAULT_NATIVE_LOAD_MS);
                double cSync = ctx.get("cSync", DEFAULT_NATIVE_SYNC_MS);
                // Any mspt above the knee has already returned, so the weight rises above 5 here
                // only when cpuTarget is above 35 and mspt falls between 35 and cpuTarget.
                double wTick = computeTickWeight(mspt, knee);
                double denom = cNative + wTick * cSync;
                // Example with the defaults and weight 5: 2.5 / (15 + 5·1) = 0.125. A reject rate
                // of 0.05 then bypasses. A zero or negative denominator gives threshold 0, so any
                // positive reject rate prefilters.
                double threshold = denom <= 0.0 ? 0.0 : cFile / denom;

                return pReject > threshold ? Decision.PREFILTER : Decision.BYPASS;
            });

    public static ImmediateLoadGovernor of(String region) {
        // A null name shares the governor stored under the empty-string key. computeIfAbsent
        // builds at most one governor per name.
        String r = region == null ? "" : region;
        return REGISTRY.computeIfAbsent(r, ImmediateLoadGovernor::new);
    }

    public static java.util.Map<String, ImmediateGovernorRow> snapshotAll() {
        if (REGISTRY.isEmpty()) return java.util.Collections.emptyMap();
        // A TreeMap sorts rows by region name. The result is wrapped as unmodifiable.
        java.util.Map<String, ImmediateGovernorRow> out = new java.util.TreeMap<>();
        REGISTRY.forEach((k, g) -> out.put(k, g.snapshot()));
        return java.util.Collections.unmodifiableMap(out);
    }

    /** Drop a region's governor so next of() starts fresh. */
    public static void reset(String region) {
        // A null name is ignored here, although of() maps null to the empty-string key.
        if (region == null) return;
        REGISTRY.remove(region);
    }

    /** Clear all registered governors, the server-wide in-flight count and the waiter queue. */
    public static void resetAll() {
        REGISTRY.clear();
        SERVER_POOL_PERMITS_USED.set(0);
        WAITERS.clear();
    }

    /** Dashboard helper: server-wide concurrent synchronous immediate generations in flight. */
    public static int globalInFlight() {
        return SERVER_POOL_PERMITS_USED.get();
    }

    /**
     * Server-wide max concurrent sync generations from {@link ComputeGovernor} current budget.
     * Falls back to {@link #MAX_GLOBAL_PERMITS} when no budget is available.
     */
    public static int effectiveGlobalPermitCap() {
        ComputeBudget budget = ComputeGovernor.currentBudget();
        if (budget != null) {
            // Floored at 1, so a budget cap of zero or less still lets one generation run.
            return Math.max(1, budget.generationCap());
        }
        return MAX_GLOBAL_PERMITS;
    }

    /** Dynamic CPU knee for tick-weight curve ({@code W_tick→M} inflection). */
    public static double effectiveCpuTargetMs() {
        ComputeBudget budget = ComputeGovernor.currentBudget();
        return budget != null ? budget.cpuTarget() : ComputeBudget.DEFAULT_PREFILTER_KNEE_MS;
    }

    /**
     * Tick-weight curve M = 5 + 100·max(0, mspt − knee)² / 100 where knee = min(35, cpuTarget).
     * Uses {@link #effectiveCpuTargetMs()} as the default knee.
     */
    public static double computeTickWeight(double mspt) {
        return computeTickWeight(mspt, effectiveCpuTargetMs());
    }

    /**
     * NaN or non-positive mspt is treated as 20. A bad target uses knee 35, and the knee never
     * goes above 35. Example: mspt 50 with knee 35 gives excess 1.5 and weight 5 + 100·2.25 = 230.
     * Any mspt at or below the knee gives 5.
     */
    public static double computeTickWeight(double mspt, double cpuTargetMs) {
        if (Double.isNaN(mspt) || mspt <= 0) mspt = 20.0;
        double knee = (Double.isNaN(cpuTargetMs) || cpuTargetMs <= 0)
                ? ComputeBudget.DEFAULT_PREFILTER_KNEE_MS
                : Math.min(ComputeBudget.DEFAULT_PREFILTER_KNEE_MS, cpuTargetMs);
        double excess = Math.max(0.0, mspt - knee) / 10.0;
        return 5.0 + 100.0 * (excess * excess);
    }

    private final String region;
    private final AtomicInteger regionalInFlight = new AtomicInteger(0);

    final LongAdder bypassedAnvilReads    = new LongAdder();
    final LongAdder prefilteredAnvilReads = new LongAdder();
    final LongAdder throttledGenerations  = new LongAdder();

    /**
     * Each estimator is built over a window of 64 with its matching default cost or rate.
     */
    private final EwmaEstimator fileReadCost       = EwmaEstimator.ofWindow(
            64,
            DEFAULT_FILE_READ_MS);
    private final EwmaEstimator nativeLoadCost      = EwmaEstimator.ofWindow(
            64,
            DEFAULT_NATIVE_LOAD_MS);
    private final EwmaEstimator nativeSyncCost      = EwmaEstimator.ofWindow(
            64,
            DEFAULT_NATIVE_SYNC_MS);
    private final BernoulliEstimator rejectRate     = BernoulliEstimator.ofWindow(
            64,
            DEFAULT_REJECT_RATE);

    /** Most recent mode set by shouldPrefilter(); "BYPASS" or "PREFILTER". */
    private volatile String mode = "BYPASS";

    ImmediateLoadGovernor(String region) {
        this.region = region;
    }

    public String region()           { return region; }
    public int    regionalInFlight() { return regionalInFlight.get(); }

    public double ewmaFileReadMs()  { return fileReadCost.mean(); }
    public double ewmaNativeLoadMs() { return nativeLoadCost.mean(); }
    public double ewmaNativeSyncMs()  { return nativeSyncCost.mean(); }
    public double pReject()          { return rejectRate.rate(); }

    /**
     * Dedup threshold: the rejection rate at which native loads become break-even with file reads.
     * Adjusts inversely with MSPT (tick weight).
     */
    public double computeDedupThreshold(double currentMspt) {
        // Uses the same ratio as the decision rule, but with the knee from effectiveCpuTargetMs. A
        // higher mspt raises the weight, which shrinks the threshold.
        double wTick = computeTickWeight(currentMspt);
        
        // cFile is ms async (I/O wait). cLoadAsync is ms async (Native math wait).
        double cFile = fileReadCost.mean();
        double cNativeAsync = nativeLoadCost.mean();
        double cNativeSync = nativeSyncCost.mean();
        
        double denom = cNativeAsync + wTick * cNativeSync;
        if (denom <= 0.0) return 0.0; // Fallback, should not reach
        return cFile / denom;
    }

    /**
     * Prefilter decision: comparative inequality ledger. Prefilter when predicate-constrained,
     * mspt > cpuTarget, or {@code pReject > cFile / (cLoadAsync + W_tick · cLoadSync)}; otherwise bypass.
     */
    public boolean shouldPrefilter(boolean isPredicateConstrained, double currentMspt) {
        // Cleaned the same way computeTickWeight cleans it, so the rule sees a positive mspt.
        double mspt = (Double.isNaN(currentMspt) || currentMspt <= 0) ? 20.0 : currentMspt;
        double knee = effectiveCpuTargetMs();

        CostContext ctx = CostContext.builder()
                .with("isPredicateConstrained", isPredicateConstrained ? 1.0 : 0.0)
                .with("mspt", mspt)
                .with("cpuTarget", knee)
                .with("pReject", pReject())
                .with("cFile", ewmaFileReadMs())
                .with("cNative", ewmaNativeLoadMs())
                .with("cSync", ewmaNativeSyncMs())
                .build();

        Decision decision = COMPARATIVE_GOVERNOR.evaluate(ctx);

        // Every decision is counted, which also tells snapshot that a real decision exists.
        if (decision == Decision.PREFILTER) {
            prefilteredAnvilReads.increment();
            mode = "PREFILTER";
            return true;
        } else {
            bypassedAnvilReads.increment();
            mode = "BYPASS";
            return false;
        }
    }

    public void recordFileRead(double ms) {
        fileReadCost.recordSample(ms);
    }

    /** Record async native load cost and optional post-load sync cost (both ms). */
    public void recordNativeLoad(double asyncMs, double syncMs) {
        // NaN or negative samples are replaced by the defaults, so bad timings cannot push the
        // means negative.
        if (Double.isNaN(asyncMs) || asyncMs < 0) asyncMs = DEFAULT_NATIVE_LOAD_MS;
        if (Double.isNaN(syncMs) || syncMs < 0) syncMs = DEFAULT_NATIVE_SYNC_MS;
        nativeLoadCost.recordSample(asyncMs);
        nativeSyncCost.recordSample(syncMs);
        // The server-wide budget receives the combined async plus sync latency of one load.
        GenerationBudget.server().recordLoadLatencyMs(asyncMs + syncMs);
    }

    public void recordOutcome(boolean rejected) {
        rejectRate.recordOutcome(rejected);
    }

    /**
     * Try to acquire a synchronous immediate-generation permit (regional + server-wide).
     * Returns a permit or null.
     */
    public GenerationPermit tryAcquirePermit(double currentMspt) {
        // Cheap reads reject early without touching the counters. The increment-then-verify steps
        // below handle races between the reads and the reservation.
        int maxGlobal = effectiveGlobalPermitCap();
        if (regionalInFlight.get() >= 1) {
            throttledGenerations.increment();
            return null;
        }
        if (SERVER_POOL_PERMITS_USED.get() >= maxGlobal) {
            throttledGenerations.increment();
            return null;
        }
        // If another thread took the regional slot after the check, the count passes 1, so it is
        // undone.
        if (regionalInFlight.incrementAndGet() > 1) {
            regionalInFlight.decrementAndGet();
            throttledGenerations.increment();
            return null;
        }
        // The global slot is reserved after the regional one. On overflow both are rolled back, so
        // a failed attempt never leaves a slot held.
        if (SERVER_POOL_PERMITS_USED.incrementAndGet() > maxGlobal) {
            SERVER_POOL_PERMITS_USED.decrementAndGet();
            regionalInFlight.decrementAndGet();
            throttledGenerations.increment();
            return null;
        }
        return createPermit();
    }

    /**
     * Acquires an immediate synchronous generation permit, waiting in queue if pool-full.
     */
    public java.util.concurrent.CompletableFuture<GenerationPermit> acquirePermit(java.util.function.DoubleSupplier msptSupplier, long timeoutMs) {
        double mspt = msptSupplier != null ? msptSupplier.getAsDouble() : 20.0;
        GenerationPermit immediate = tryAcquirePermit(mspt);
        if (immediate != null) {
            return java.util.concurrent.CompletableFuture.completedFuture(immediate);
        }

        // With no wait allowed, the caller gets an already-failed future instead of a queue entry.
        if (timeoutMs <= 0) {
            java.util.concurrent.CompletableFuture<GenerationPermit> failed = new java.util.concurrent.CompletableFuture<>();
            failed.completeExceptionally(new java.util.concurrent.TimeoutException("Immediate permit unavailable"));
            return failed;
        }

        // A queued request is counted once, only if it ends without a permit, so the failed try
        // above is taken back out of the throttled count.
        throttledGenerations.decrement();
        long deadline = System.currentTimeMillis() + timeoutMs;
        java.util.concurrent.CompletableFuture<GenerationPermit> future = new java.util.concurrent.CompletableFuture<>();
        // A null supplier becomes a constant 20 so drainWaiters can call it without checks.
        QueuedRequest req = new QueuedRequest(this, future, deadline, msptSupplier != null ? msptSupplier : () -> 20.0);
        WAITERS.add(req);
        
        // On timeout or any other exceptional completion, the entry is removed from the queue and
        // counted as throttled. A normal completion was already dequeued by drainWaiters.
        future.orTimeout(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                .whenComplete((p, ex) -> {
                    if (ex != null) {
                        WAITERS.remove(req);
                        throttledGenerations.increment();
                    }
                });
        
        // Drains once right away, in case a slot freed between the failed try and the enqueue.
        drainWaiters();
        return future;
    }

    /**
     * Returns 0 or 1 by repeating tryAcquirePermit's pre-checks. It reserves nothing, so the
     * answer can be out of date immediately.
     */
    public int permitsAvailable(double currentMspt) {
        int maxGlobal = effectiveGlobalPermitCap();
        if (regionalInFlight.get() >= 1) return 0;
        if (SERVER_POOL_PERMITS_USED.get() >= maxGlobal) return 0;
        return 1;
    }

    /** Atomic-ish materialised view for the dashboard. */
    public ImmediateGovernorRow snapshot() {
        double mspt = ServerHealthGate.lastMspt();
        double knee = effectiveCpuTargetMs();
        double threshold = computeDedupThreshold(mspt);

        String curMode = mode;
        // Before any decision has been counted, the mode is worked out from the current estimates
        // rather than the initial "BYPASS". The predicate-constraint rule is not part of this.
        if (bypassedAnvilReads.sum() == 0L && prefilteredAnvilReads.sum() == 0L) {
            curMode = (pReject() > threshold || (!Double.isNaN(mspt) && mspt > knee))
                    ? "PREFILTER" : "BYPASS";
        }
        return new ImmediateGovernorRow(
                region,
                curMode,
                pReject(),
                ewmaFileReadMs(),
                ewmaNativeLoadMs(),
                ewmaNativeSyncMs(),
                threshold,
                bypassedAnvilReads.sum(),
                prefilteredAnvilReads.sum(),
                regionalInFlight.get(),
                throttledGenerations.sum(),
                permitsAvailable(mspt));
    }

    /** Permit for one synchronous immediate generation; closing it releases the slot. */
    public interface GenerationPermit extends AutoCloseable {
        @Override
        void close();
    }

    private GenerationPermit createPermit() {
        return new GenerationPermit() {
            // The flag makes close idempotent, so a second close cannot push either counter below
            // the true count.
            private final AtomicBoolean closed = new AtomicBoolean(false);

            @Override
            public void close() {
                if (closed.compareAndSet(false, true)) {
                    SERVER_POOL_PERMITS_USED.decrementAndGet();
                    regionalInFlight.decrementAndGet();
                    // Freed slots are offered straight to waiters. When this runs inside
                    // drainWaiters, the reentrant lock lets the nested drain proceed.
                    drainWaiters();
                }
            }
        };
    }

    /**
     * Static and synchronized, so only one drain runs at a time. Iterating the concurrent queue
     * while removing from it is allowed. A waiter that cannot get a slot stays queued without
     * blocking later waiters from other regions.
     */
    private static synchronized void drainWaiters() {
        if (WAITERS.isEmpty()) return;

        long now = System.currentTimeMillis();
        for (QueuedRequest req : WAITERS) {
            // Futures already finished, for example by orTimeout, are just removed.
            if (req.future.isDone()) {
                WAITERS.remove(req);
                continue;
            }

            if (now >= req.deadlineMs) {
                WAITERS.remove(req);
                req.future.completeExceptionally(new java.util.concurrent.TimeoutException("Timed out waiting for generation permit"));
                continue;
            }

            double mspt = req.msptSupplier.getAsDouble();
            GenerationPermit permit = req.governor.tryAcquirePermit(mspt);
            if (permit != null) {
                WAITERS.remove(req);
                // If the future finished at the same moment, completing it fails, so the permit is
                // closed to return its slots instead of leaking them.
                if (!req.future.complete(permit)) {
                    permit.close();
                }
            } else {
                // A failed retry for a queued request is not counted again.
                req.governor.throttledGenerations.decrement();
            }
        }
    }
}
