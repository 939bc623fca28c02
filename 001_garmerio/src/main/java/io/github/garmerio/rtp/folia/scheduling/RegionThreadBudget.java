/*
 * Keeps per-thread and per-group time budgets for scheduler slices on a region-threaded server,
 * where each group is a set of 8x8-chunk cells that one region owns. A slice starts with
 * beginSliceGroup, which finds a group for the origin cell or creates one, records it in a
 * thread-local, and may merge one other owned group into it. Work is timed with begin/end and
 * debited by charge to the calling thread's bucket and, when auto-tune is on, to the group's
 * bucket. hasBudget and remaining refill those buckets and report what is left. Per-thread
 * activity over the last second decides whether a thread may spend a group's loan.
 */
package io.github.garmerio.rtp.folia.scheduling;

import io.github.garmerio.rtp.common.governor.RegionShareAllocator;
import io.github.garmerio.rtp.common.predict.TickTokenBucket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.ToLongFunction;

final class RegionThreadBudget {
    static final String GLOBAL_GROUP_ID = "global";

    /**
     * One tick; each bucket refills over this window, and baseBudget never grants more than this
     * per tick.
     */
    static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    static final long ONE_SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    static final long TWO_SECONDS_NANOS = TimeUnit.SECONDS.toNanos(2);
    /**
     * A group that has not been resolved, charged or merged for longer than this is dropped at the
     * next beginSliceGroup.
     */
    static final long GROUP_IDLE_NANOS = TimeUnit.SECONDS.toNanos(60);
    /**
     * Loaned budgets are capped at this value and at twice the base budget, whichever is smaller.
     */
    static final long MAX_LOAN_THREAD_CAP_NANOS = TimeUnit.MILLISECONDS.toNanos(25);
    /** 8x8 chunk spatial cells (cx>>3, cz>>3). */
    static final int CELL_SHIFT = 3;
    /** Start value returned by nested {@link #begin()} calls; such calls are not charged. */
    static final long NESTED = Long.MIN_VALUE;

    /**
     * Key of cellToGroup; sx and sz are chunk coordinates shifted right by CELL_SHIFT, so every
     * chunk in one 8x8 block shares a key.
     */
    record CellId(UUID worldId, int sx, int sz) {}

    @FunctionalInterface
    interface OwnershipPredicate {
        boolean isOwnedByCurrentRegion(int cx, int cz);
    }

    private final LongSupplier clock;
    private final LongSupplier budgetNanos;
    private final BooleanSupplier autoTuneEnabled;
    private final ToLongFunction<String> groupShareNanos;
    private final ToLongFunction<String> groupLoanNanos;

    private final RegionShareAllocator allocator;

    static final class LiveGroup {
        final String groupId;
        final UUID worldId;
        volatile int repCx;
        volatile int repCz;
        /**
         * Refreshed on resolve, auto-tuned charge and merge; eviction compares the clock against
         * it.
         */
        volatile long lastActiveNanos;
        final TickTokenBucket bucket;
        /**
         * Split of auto-tuned charges by the interactive flag of charge; merges add the absorbed
         * group's totals here.
         */
        final AtomicLong interactiveChargedNanos = new AtomicLong(0L);
        final AtomicLong backgroundChargedNanos = new AtomicLong(0L);

        LiveGroup(String groupId, UUID worldId, int repCx, int repCz, long nowNanos, long initialBudgetNanos) {
            this.groupId = groupId;
            this.worldId = worldId;
            this.repCx = repCx;
            this.repCz = repCz;
            this.lastActiveNanos = nowNanos;
            this.bucket = new TickTokenBucket(TICK_NANOS, initialBudgetNanos, false, nowNanos);
        }
    }

    /**
     * Per-thread bucket plus begin/end depth; only the outermost begin is timed, so nested timing
     * is never charged twice.
     */
    private static final class ThreadBucketState {
        final TickTokenBucket bucket = new TickTokenBucket(TICK_NANOS);
        long nestingDepth = 0L;
    }

    private static final class ThreadActivity {
        /**
         * Last charge time per group on this thread; entries older than one second are pruned on
         * each record.
         */
        final ConcurrentHashMap<String, Long> groupLastRunNanos = new ConcurrentHashMap<>();
        volatile long lastRunNanos = Long.MIN_VALUE;
    }

    private final ThreadLocal<ThreadBucketState> state = ThreadLocal.withInitial(ThreadBucketState::new);
    /**
     * Set by beginSliceGroup and read whenever a method gets a null or no group id, so calls on
     * one thread follow that thread's slice.
     */
    private final ThreadLocal<String> currentSliceGroup = new ThreadLocal<>();
    /**
     * Running nanosecond totals per group id, including the "global" id from endGlobal; they are
     * dropped on eviction and folded into the survivor on merge.
     */
    private final ConcurrentHashMap<String, AtomicLong> groupChargedNanos = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<CellId, String> cellToGroup = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LiveGroup> liveGroups = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, ThreadActivity> threadActivities = new ConcurrentHashMap<>();
    private final AtomicInteger groupSeq = new AtomicInteger(0);
    /**
     * Only ever incremented, so successive slices probe different peer groups in turn.
     */
    private final AtomicInteger mergeProbeCursor = new AtomicInteger(0);

    RegionThreadBudget(LongSupplier clock, LongSupplier budgetNanos) {
        // Auto-tune is off here, so group buckets are never consulted and every budget equals
        // baseBudget.
        this(clock, budgetNanos, () -> false, null, null, new RegionShareAllocator());
    }

    RegionThreadBudget(LongSupplier clock, LongSupplier budgetNanos, BooleanSupplier autoTuneEnabled,
                       ToLongFunction<String> groupShareNanos, ToLongFunction<String> groupLoanNanos,
                       RegionShareAllocator allocator) {
        this.clock = clock;
        this.budgetNanos = budgetNanos;
        this.autoTuneEnabled = autoTuneEnabled != null ? autoTuneEnabled : () -> false;
        this.groupShareNanos = groupShareNanos;
        this.groupLoanNanos = groupLoanNanos;
        this.allocator = allocator != null ? allocator : new RegionShareAllocator();
    }

    long now() {
        return clock.getAsLong();
    }

    /**
     * Clears this thread's bucket, nesting depth and slice group; the next use starts with a fresh
     * bucket.
     */
    void release() {
        state.remove();
        currentSliceGroup.remove();
    }

    RegionShareAllocator allocator() {
        return allocator;
    }

    /**
     * Start a scheduler slice for {@code worldId} at origin {@code (cx, cz)}.
     * Resolves or creates a {@link LiveGroup} owned by the current region.
     *
     * @param ownership ownership check for the current region
     */
    String beginSliceGroup(UUID worldId, int cx, int cz, OwnershipPredicate ownership) {
        // Without a world no cell can be formed; the thread's current slice group is left
        // unchanged.
        if (worldId == null) {
            return null;
        }
        long now = clock.getAsLong();
        // Eviction runs first, so a cell still mapped to an idle group falls through to a new
        // lookup.
        evictIdleGroups(now);

        // Arithmetic shift floors: cx 17 gives sx 2, while cx -1 gives sx -1 rather than 0.
        int sx = cx >> CELL_SHIFT;
        int sz = cz >> CELL_SHIFT;
        CellId cellId = new CellId(worldId, sx, sz);

        String previousGroupId = cellToGroup.get(cellId);
        LiveGroup resolved = null;
        if (previousGroupId != null) {
            LiveGroup prevGroup = liveGroups.get(previousGroupId);
            // The cached group is reused only while its representative chunk is still owned by
            // this region.
            if (prevGroup != null && ownership.isOwnedByCurrentRegion(prevGroup.repCx, prevGroup.repCz)) {
                resolved = prevGroup;
            }
        }

        // Built before any group is created here, so a newly created group never appears in the
        // merge-probe candidates.
        List<LiveGroup> worldGroups = liveGroupsForWorld(worldId);
        if (resolved == null) {
            // Nearest first by Manhattan distance in cell units between the candidate's
            // representative chunk and this cell.
            worldGroups.sort(Comparator.comparingInt((LiveGroup g1) ->
                Math.abs((g1.repCx >> CELL_SHIFT) - sx) + Math.abs((g1.repCz >> CELL_SHIFT) - sz)));
            for (LiveGroup candidate : worldGroups) {
                // The cached group already failed the ownership check above, or is gone.
                if (previousGroupId != null && previousGroupId.equals(candidate.groupId)) {
                    continue;
                }
                if (!ownership.isOwnedByCurrentRegion(candidate.repCx, candidate.repCz)) {
                    continue;
                }
                resolved = candidate;
                break;
            }
        }

        if (resolved == null) {
            String newGroupId = "group-" + groupSeq.incrementAndGet();
            long sCfg = baseBudget();
            // With auto-tune a new group starts at half the base budget, at least 1; for base 20
            // ms that is 10 ms.
            long startBudget = autoTuneEnabled.getAsBoolean() ? Math.max(1L, sCfg / 2L) : sCfg;
            // The cell had a group this region cannot use, so the new group is treated as split
            // from it and starts no higher than the old group's ceiling.
            if (previousGroupId != null) {
                LiveGroup old = liveGroups.get(previousGroupId);
                if (old != null) {
                    startBudget = Math.min(startBudget, old.bucket.configuredCeilingNanos());
                }
                allocator.recordSplit(previousGroupId, newGroupId, sCfg, now);
            }
            LiveGroup created = new LiveGroup(newGroupId, worldId, cx, cz, now, startBudget);
            if (autoTuneEnabled.getAsBoolean()) {
                created.bucket.initializeFull(startBudget, now);
            }
            liveGroups.put(newGroupId, created);
            resolved = created;
        } else {
            resolved.lastActiveNanos = now;
        }

        // Points the cell at the resolved group, so later slices here reuse it while ownership
        // holds.
        cellToGroup.put(cellId, resolved.groupId);

        // Merge probe: check one same-world group per call, chosen round-robin, under ownership.
        List<LiveGroup> others = new ArrayList<>();
        for (LiveGroup g : worldGroups) {
            if (!g.groupId.equals(resolved.groupId) && liveGroups.containsKey(g.groupId)) {
                others.add(g);
            }
        }
        if (!others.isEmpty()) {
            // floorMod keeps the index non-negative after the cursor overflows to negative values.
            int idx = Math.floorMod(mergeProbeCursor.getAndIncrement(), others.size());
            LiveGroup probeTarget = others.get(idx);
            // Both groups must be owned by this region before they are merged; the merged survivor
            // becomes this slice's group.
            if (ownership.isOwnedByCurrentRegion(probeTarget.repCx, probeTarget.repCz)) {
                resolved = mergeLiveGroups(resolved, probeTarget, now);
            }
        }

        currentSliceGroup.set(resolved.groupId);
        return resolved.groupId;
    }

    void endSliceGroup() {
        currentSliceGroup.remove();
    }

    private LiveGroup mergeLiveGroups(LiveGroup a, LiveGroup b, long nowNanos) {
        // The survivor is the id that sorts first as a string; "group-10" sorts before "group-9".
        LiveGroup surviving = a.groupId.compareTo(b.groupId) <= 0 ? a : b;
        LiveGroup absorbed = (surviving == a) ? b : a;
        // The two-argument remove lets only one caller absorb a given group; a loser returns the
        // survivor untouched.
        if (!liveGroups.remove(absorbed.groupId, absorbed)) {
            return surviving;
        }
        surviving.bucket.clampToMin(absorbed.bucket);
        surviving.interactiveChargedNanos.addAndGet(absorbed.interactiveChargedNanos.get());
        surviving.backgroundChargedNanos.addAndGet(absorbed.backgroundChargedNanos.get());
        // Moves the absorbed group's running total so no charged time is lost in the merge.
        AtomicLong absorbedCharge = groupChargedNanos.remove(absorbed.groupId);
        if (absorbedCharge != null) {
            recordGroupCharge(surviving.groupId, absorbedCharge.get());
        }
        surviving.lastActiveNanos = nowNanos;
        // Scans every cell, since cells are indexed only by key, and repoints the absorbed group's
        // cells to the survivor.
        for (Map.Entry<CellId, String> e : cellToGroup.entrySet()) {
            if (absorbed.groupId.equals(e.getValue())) {
                cellToGroup.put(e.getKey(), surviving.groupId);
            }
        }
        allocator.recordMerge(surviving.groupId, absorbed.groupId, nowNanos);
        return surviving;
    }

    private List<LiveGroup> liveGroupsForWorld(UUID worldId) {
        List<LiveGroup> list = new ArrayList<>();
        for (LiveGroup g : liveGroups.values()) {
            if (worldId.equals(g.worldId)) {
                list.add(g);
            }
        }
        return list;
    }

    private void evictIdleGroups(long nowNanos) {
        for (Map.Entry<String, LiveGroup> e : liveGroups.entrySet()) {
            LiveGroup g = e.getValue();
            // The first test skips groups whose activity time is ahead of the passed clock value,
            // so the subtraction is never negative.
            if (g != null && nowNanos >= g.lastActiveNanos
                && (nowNanos - g.lastActiveNanos) > GROUP_IDLE_NANOS) {
                if (liveGroups.remove(e.getKey(), g)) {
                    // The group is purged from the cell map and charge totals only if this call
                    // actually removed it.
                    cellToGroup.entrySet().removeIf(ce -> e.getKey().equals(ce.getValue()));
                    groupChargedNanos.remove(e.getKey());
                }
            }
        }
    }

    boolean hasBudget() {
        return hasBudget(currentSliceGroup.get());
    }

    /**
     * The thread bucket is always checked first; the group bucket adds a second limit only with
     * auto-tune and a known group.
     */
    boolean hasBudget(String groupId) {
        String gId = groupId != null ? groupId : currentSliceGroup.get();
        long threadTokens = refillThreadBucket(gId);
        if (threadTokens <= 0L) {
            return false;
        }
        if (autoTuneEnabled.getAsBoolean() && gId != null) {
            return refillGroupBucket(gId) > 0L;
        }
        return true;
    }

    /**
     * Reports the smaller of the thread and group balances under auto-tune, otherwise the thread
     * balance alone.
     */
    long remaining() {
        String gId = currentSliceGroup.get();
        long threadRem = refillThreadBucket(gId);
        if (autoTuneEnabled.getAsBoolean() && gId != null) {
            return Math.min(threadRem, refillGroupBucket(gId));
        }
        return threadRem;
    }

    long remainingForGroup(String groupId) {
        return refillGroupBucket(groupId);
    }

    long begin() {
        ThreadBucketState s = state.get();
        // Only the outermost call returns a timestamp; inner calls return NESTED and still raise
        // the depth.
        return s.nestingDepth++ == 0 ? clock.getAsLong() : NESTED;
    }

    void end(long start) {
        ThreadBucketState s = state.get();
        // The depth is not lowered below zero, so an unmatched end leaves it at zero.
        if (s.nestingDepth > 0) {
            s.nestingDepth--;
        }
        if (start != NESTED) {
            // Elapsed time of the outermost pair is charged to the thread's current slice group.
            charge(clock.getAsLong() - start);
        }
    }

    long beginGlobal() {
        return begin();
    }

    /**
     * Unlike end, this adds elapsed time only to the "global" running total and debits no bucket.
     */
    void endGlobal(long start) {
        ThreadBucketState s = state.get();
        if (s.nestingDepth > 0) {
            s.nestingDepth--;
        }
        if (start != NESTED) {
            long elapsed = Math.max(0L, clock.getAsLong() - start);
            recordGroupCharge(GLOBAL_GROUP_ID, elapsed);
        }
    }

    void recordGroupCharge(String groupId, long nanos) {
        // Null ids and non-positive amounts are ignored, so totals never decrease.
        if (groupId == null || nanos <= 0L) {
            return;
        }
        groupChargedNanos.computeIfAbsent(groupId, k -> new AtomicLong(0L)).addAndGet(nanos);
    }

    long groupChargedNanos(String groupId) {
        if (groupId == null) {
            return 0L;
        }
        AtomicLong c = groupChargedNanos.get(groupId);
        return c != null ? c.get() : 0L;
    }

    long globalChargedNanos() {
        return groupChargedNanos(GLOBAL_GROUP_ID);
    }

    void charge(long nanos) {
        charge(currentSliceGroup.get(), nanos, false);
    }

    void charge(String groupId, long nanos, boolean interactive) {
        // Negative durations are debited as zero.
        long debit = Math.max(0L, nanos);
        long now = clock.getAsLong();
        String gId = groupId != null ? groupId : currentSliceGroup.get();
        if (gId != null) {
            // Thread activity and group totals are updated only when some group id is known.
            recordThreadActivity(Thread.currentThread().getId(), gId, now);
            recordGroupCharge(gId, debit);
        }
        // The thread bucket is debited on every call, with a budget that may include a loan for
        // this group.
        long b = effectiveThreadBudget(gId, now);
        state.get().bucket.charge(debit, b, now);
        // The group bucket, its activity time and its interactive or background total change only
        // under auto-tune and only if the group is still live.
        if (autoTuneEnabled.getAsBoolean() && gId != null) {
            LiveGroup g = liveGroups.get(gId);
            if (g != null) {
                long gb = effectiveGroupBudget(gId);
                g.bucket.charge(debit, gb, now);
                g.lastActiveNanos = now;
                if (interactive) {
                    g.interactiveChargedNanos.addAndGet(debit);
                } else {
                    g.backgroundChargedNanos.addAndGet(debit);
                }
            }
        }
    }

    void recordThreadActivity(long threadId, String groupId, long nowNanos) {
        if (groupId == null) {
            return;
        }
        ThreadActivity act = threadActivities.computeIfAbsent(threadId, k -> new ThreadActivity());
        act.lastRunNanos = nowNanos;
        act.groupLastRunNanos.put(groupId, nowNanos);
        // Keeps only groups charged in the last second; entries stamped ahead of nowNanos are
        // kept.
        act.groupLastRunNanos.entrySet().removeIf(e ->
            nowNanos >= e.getValue() && (nowNanos - e.getValue()) > ONE_SECOND_NANOS);
    }

    /**
     * A thread with no recorded activity counts as exclusive; otherwise any other group charged on
     * it within the last second makes it non-exclusive.
     */
    boolean isThreadExclusiveToGroup(long threadId, String groupId, long nowNanos) {
        if (groupId == null) {
            return false;
        }
        ThreadActivity act = threadActivities.get(threadId);
        if (act == null) {
            return true;
        }
        for (Map.Entry<String, Long> e : act.groupLastRunNanos.entrySet()) {
            Long last = e.getValue();
            if (last != null && nowNanos >= last && (nowNanos - last) <= ONE_SECOND_NANOS
                && !groupId.equals(e.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts threads with a charge within the last second; threads that never recorded one are
     * skipped.
     */
    int distinctActiveThreads(long nowNanos) {
        int count = 0;
        for (ThreadActivity act : threadActivities.values()) {
            if (act == null || act.lastRunNanos == Long.MIN_VALUE) {
                continue;
            }
            if (nowNanos >= act.lastRunNanos && (nowNanos - act.lastRunNanos) <= ONE_SECOND_NANOS) {
                count++;
            }
        }
        return count;
    }

    int liveGroupCount() {
        return liveGroups.size();
    }

    /**
     * Lookup only: unlike beginSliceGroup it neither creates groups nor checks ownership.
     */
    String groupForCell(UUID worldId, int cx, int cz) {
        if (worldId == null) {
            return null;
        }
        return cellToGroup.get(new CellId(worldId, cx >> CELL_SHIFT, cz >> CELL_SHIFT));
    }

    private long baseBudget() {
        // Clamps the configured budget into 1 ns to one tick; 80 ms gives 50 ms and 0 gives 1 ns.
        return Math.max(1L, Math.min(budgetNanos.getAsLong(), TICK_NANOS));
    }

    long effectiveGroupBudget(String groupId) {
        long sCfg = baseBudget();
        if (autoTuneEnabled.getAsBoolean() && groupId != null) {
            long share = groupShareNanos != null ? groupShareNanos.applyAsLong(groupId) : -1L;
            // A missing or non-positive share falls back to the group's configured ceiling, then
            // to half the base budget.
            if (share <= 0L) {
                LiveGroup g = liveGroups.get(groupId);
                share = (g != null && g.bucket.configuredCeilingNanos() > 0L)
                    ? g.bucket.configuredCeilingNanos()
                    : Math.max(1L, sCfg / 2L);
            }
            long loan = groupLoanNanos != null ? Math.max(0L, groupLoanNanos.applyAsLong(groupId)) : 0L;
            if (loan > 0L && isThreadExclusiveToGroup(Thread.currentThread().getId(), groupId, clock.getAsLong())) {
                // With base 20 ms, share 10 ms and loan 8 ms this gives min(min(40, 25), 18) = 18
                // ms; with base 50 ms and a large loan the 25 ms cap applies.
                return Math.min(Math.min(2L * sCfg, MAX_LOAN_THREAD_CAP_NANOS), share + loan);
            }
            // Without a usable loan a group never exceeds the base budget.
            return Math.min(sCfg, share);
        }
        return sCfg;
    }

    long effectiveThreadBudget(String groupId, long nowNanos) {
        long sCfg = baseBudget();
        if (autoTuneEnabled.getAsBoolean() && groupId != null) {
            long loan = groupLoanNanos != null ? Math.max(0L, groupLoanNanos.applyAsLong(groupId)) : 0L;
            // A loan raises a thread's budget only while the thread has run no other group in the
            // last second.
            if (loan > 0L && isThreadExclusiveToGroup(Thread.currentThread().getId(), groupId, nowNanos)) {
                // Unlike the group budget, a missing share here falls back to the full base
                // budget.
                long share = groupShareNanos != null ? groupShareNanos.applyAsLong(groupId) : sCfg;
                if (share <= 0L) {
                    share = sCfg;
                }
                return Math.min(Math.min(2L * sCfg, MAX_LOAN_THREAD_CAP_NANOS), share + loan);
            }
            return sCfg;
        }
        return sCfg;
    }

    private long refillGroupBucket(String groupId) {
        if (groupId == null) {
            // Without a group the full base budget is reported and no bucket is touched.
            return baseBudget();
        }
        long now = clock.getAsLong();
        // A group id not seen by beginSliceGroup still gets a live group here, so its bucket
        // exists for refill.
        LiveGroup g = liveGroups.computeIfAbsent(groupId,
            id -> new LiveGroup(id, new UUID(0L, 0L), 0, 0, now, effectiveGroupBudget(id)));
        return g.bucket.refill(effectiveGroupBudget(groupId), now);
    }

    private long refillThreadBucket(String groupId) {
        long now = clock.getAsLong();
        long b = effectiveThreadBudget(groupId, now);
        // The refill uses the current thread's budget, so the same thread may get a larger budget
        // while it holds a loan.
        return state.get().bucket.refill(b, now);
    }
}
