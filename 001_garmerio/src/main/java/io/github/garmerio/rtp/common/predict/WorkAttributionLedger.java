/*
 * Attributes measured work time to actors and tracks, per caller-chosen scope, which actors have
 * consumed work recently. recordConsumption is the main entry point: it refreshes the actor's
 * last-seen time in the scope map, then passes a cleaned cost to recordCharge, which updates two
 * decaying per-actor rates held in immutable ActorState snapshots swapped by compare-and-set.
 * Queries (entry, topActors, costP99MsPerMin) decay those snapshots to the caller's timestamp
 * without writing them back, and drop idle actors as they pass. Both maps are bounded by size caps
 * and time windows that are enforced during ordinary calls, so every method expects timestamps
 * from one monotonic nanosecond clock.
 */
package io.github.garmerio.rtp.common.predict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

/**
 * Generic, real-time attribution of accumulated **work cost** to actors (players/lanes/etc.),
 * with per-scope "distinct consumer" tracking to support fair sharing.
 *
 * <h2>Overview</h2>
 * <p>This ledger maintains two related pieces of state:</p>
 * <ul>
 *   <li><b>Scope consumer tracking</b>: for any caller-defined {@code scope} string, remember which actors recently
 *       consumed work in that scope (used to compute a "distinct consumer" count for fairness).</li>
 *   <li>
 *     <b>Actor cost EWMAs</b>: for each actor, keep two exponentially weighted moving average (EWMA) estimates of
 *     work consumed (stored as <b>ms/min</b>):
 *     <ul>
 *       <li><b>short</b>: responsive to bursts (believable "now" estimate)</li>
 *       <li><b>long</b>: slow to change (stable baseline)</li>
 *     </ul>
 *     The published cost is a blend of the two and is updated continuously using time-decay based on the caller's
 *     monotonic clock.
 *   </li>
 * </ul>
 *
 * <h2>Units and representation</h2>
 * <ul>
 *   <li>Callers provide work cost as <b>nanoseconds of work incurred for a unit action</b> (ground truth is nanoseconds).</li>
 *   <li>Each charge is converted to milliseconds ({@code costMs = costNanos / 1e6}) and scaled by the EWMA's
 *       rate gain, so all stored per-actor cost estimates are in <b>ms/min</b>.
 *       This makes blending the short/long EWMAs dimensionally straightforward.</li>
 * </ul>
 *
 * <h2>Time base and callers</h2>
 * <p>
 * Time is supplied by the caller as a monotonic timestamp in nanoseconds
 * (commonly {@link System#nanoTime()}).
 * </p>
 *
 * <h2>Bounding and eviction</h2>
 * <ul>
 *   <li>{@code maxActorEntries}: caps the number of actors stored in {@code actorCosts}. If exceeded, the ledger evicts
 *       the least-recently-updated entries (excluding the actor being inserted/updated).</li>
 *   <li>{@code maxScopeConsumers}: caps the number of actors tracked in each scope consumer-set. If exceeded, the ledger
 *       evicts the oldest seen actor in that scope set.</li>
 *   <li>Idle expiry: actors inactive for longer than {@code idleExpiryNanos} are removed during ledger operations.</li>
 * </ul>
 *
 * @param <K> actor identifier type (player id/name/lane/etc.)
 */
public final class WorkAttributionLedger<K> {

    /**
     * Default max number of actor cost entries retained before eviction considerations.
     */
    public static final int DEFAULT_MAX_ACTOR_ENTRIES = 4096;

    /**
     * Default max number of actors retained per scope for distinct-consumer counting.
     */
    public static final int DEFAULT_MAX_SCOPE_CONSUMERS = 4096;

    /**
     * Default time window used to count distinct consumers per scope.
     * <p>Note: this is a fixed window; it is not an EWMA/decay model.</p>
     */
    public static final long DEFAULT_SCOPE_WINDOW_NANOS = TimeUnit.MINUTES.toNanos(10);

    /**
     * Default idle expiry for per-actor cost state.
     */
    public static final long DEFAULT_IDLE_EXPIRY_NANOS = TimeUnit.MINUTES.toNanos(30);

    /**
     * Default EWMA half-life for the short-term (burst-sensitive) estimate.
     */
    public static final long DEFAULT_SHORT_HALF_LIFE_NANOS = TimeUnit.SECONDS.toNanos(30);

    /**
     * Default EWMA half-life for the long-term (stable) estimate.
     */
    public static final long DEFAULT_LONG_HALF_LIFE_NANOS = TimeUnit.MINUTES.toNanos(10);

    /**
     * Used to turn a half-life into a per-minute decay rate: k = ln 2 / halfLifeMinutes.
     */
    private static final double LN2 = Math.log(2.0);
    /**
     * Sixty billion nanoseconds; converts half-lives in nanos to minutes so the rate gains come
     * out per minute.
     */
    private static final double NANOS_PER_MINUTE = (double) TimeUnit.MINUTES.toNanos(1);

    private final int maxActorEntries;
    private final int maxScopeConsumers;
    private final long scopeWindowNanos;
    private final long idleExpiryNanos;

    private final long shortHalfLifeNanos;
    private final long longHalfLifeNanos;
    /**
     * Per-minute gain for the short EWMA; with the 30 s default the half-life is 0.5 min, so the
     * gain is ln 2 / 0.5 ≈ 1.386.
     */
    private final double shortRateGain;
    /**
     * Per-minute gain for the long EWMA; with the 10 min default it is ln 2 / 10 ≈ 0.0693, so one
     * charge moves this estimate about twenty times less than the short one.
     */
    private final double longRateGain;

    /**
     * Orders actors with equal blended cost in topActors, so the output order is repeatable
     * instead of following map iteration order.
     */
    private final Comparator<K> comparatorTieBreaker;

    /**
     * Scope string mapped to actor mapped to the nanoTime that actor was last seen in that scope;
     * an inner map is created on the first non-empty scope and is discarded only by reset().
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<K, Long>> scopeConsumers = new ConcurrentHashMap<>();
    /**
     * Each actor owns one AtomicReference whose ActorState is replaced by compare-and-set, so
     * concurrent charges to the same actor never lose an update.
     */
    private final ConcurrentHashMap<K, AtomicReference<ActorState>> actorCosts = new ConcurrentHashMap<>();


    /**
     * Computed attribution entry returned to callers.
     *
     * <p>
     * Units:
     * </p>
     * <ul>
     *   <li>All values are in <b>ms/min</b> and represent an estimated rate of consumed work
     *       attributed to the given {@link #actorId()}.</li>
     * </ul>
     *
     * <p>
     * Fields:
     * </p>
     * <ul>
     *   <li>{@link #costMsPerMin()}: blended "current believable" estimate (mean of short and long EWMAs).</li>
     *   <li>{@link #shortEwmaMsPerMin()}: short-term EWMA (faster response to bursts).</li>
     *   <li>{@link #longEwmaMsPerMin()}: long-term EWMA (stable baseline / smoother trend).</li>
     * </ul>
     *
     * @param actorId key caller-defined actor id (player name, uuid-string, lane key, etc.)
     * @param costMsPerMin
     *        Blended estimate of attributed work rate in <b>ms/min</b>.
     * @param shortEwmaMsPerMin
     *        Short-term EWMA (ms/min). Responsive to bursts and short spikes.
     * @param longEwmaMsPerMin
     *        Long-term EWMA (ms/min). Lower variance baseline.
     */
    public record AttributionEntry<K>(
            K actorId,
            double costMsPerMin,
            double shortEwmaMsPerMin,
            double longEwmaMsPerMin
    ) { }

    /**
     * Immutable snapshot of one actor's two EWMAs and the time they were valid at; readers decay
     * it to "now" rather than mutating it.
     */
    private record ActorState(
            double shortEwmaMsPerMin,
            double longEwmaMsPerMin,
            long lastUpdatedNanos
    ) { }

    /**
     * Create a ledger with library defaults and a string-based tie-breaker comparator.
     */
    public WorkAttributionLedger() {
        // The default tie-breaker compares actors by their String.valueOf form, which works for
        // any K but orders numeric ids lexically, so "10" sorts before "9".
        this(
                DEFAULT_MAX_ACTOR_ENTRIES,
                DEFAULT_MAX_SCOPE_CONSUMERS,
                DEFAULT_SCOPE_WINDOW_NANOS,
                DEFAULT_IDLE_EXPIRY_NANOS,
                DEFAULT_SHORT_HALF_LIFE_NANOS,
                DEFAULT_LONG_HALF_LIFE_NANOS,
                Comparator.comparing(String::valueOf)
        );
    }

    /**
     * Create a ledger with library defaults and an explicit tie-breaker comparator.
     */
    public WorkAttributionLedger(Comparator<K> comparatorTieBreaker) {
        this(
                DEFAULT_MAX_ACTOR_ENTRIES,
                DEFAULT_MAX_SCOPE_CONSUMERS,
                DEFAULT_SCOPE_WINDOW_NANOS,
                DEFAULT_IDLE_EXPIRY_NANOS,
                DEFAULT_SHORT_HALF_LIFE_NANOS,
                DEFAULT_LONG_HALF_LIFE_NANOS,
                comparatorTieBreaker
        );
    }

    /**
     * Create a ledger with explicit bounds and EWMA parameters.
     *
     * <p>
     * Note: EWMAs in this ledger operate in <b>ms/min</b>, and their half-lives are provided in
     * <b>nanoseconds</b> to match the caller's nanotime timebase.
     * </p>
     *
     * @param maxActorEntries bound for number of stored actor cost entries
     * @param maxScopeConsumers bound for number of actors tracked per scope set
     * @param scopeWindowNanos window for counting distinct consumers per scope
     * @param idleExpiryNanos idle expiry for actor cost state
     * @param shortHalfLifeNanos half-life for the short EWMA
     * @param longHalfLifeNanos half-life for the long EWMA
     * @param comparatorTieBreaker tie-breaker for stable secondary ordering in top-K queries
     */
    public WorkAttributionLedger(
            int maxActorEntries,
            int maxScopeConsumers,
            long scopeWindowNanos,
            long idleExpiryNanos,
            long shortHalfLifeNanos,
            long longHalfLifeNanos,
            Comparator<K> comparatorTieBreaker
    ) {
        // Every bound must be at least 1; a zero half-life would divide by zero in the rate gains
        // and in the decay exponents.
        if (maxActorEntries < 1) throw new IllegalArgumentException("maxActorEntries must be >= 1, got " + maxActorEntries);
        if (maxScopeConsumers < 1) throw new IllegalArgumentException("maxScopeConsumers must be >= 1, got " + maxScopeConsumers);
        if (scopeWindowNanos < 1L) throw new IllegalArgumentException("scopeWindowNanos must be >= 1, got " + scopeWindowNanos);
        if (idleExpiryNanos < 1L) throw new IllegalArgumentException("idleExpiryNanos must be >= 1, got " + idleExpiryNanos);

        if (shortHalfLifeNanos < 1L) throw new IllegalArgumentException("shortHalfLifeNanos must be >= 1, got " + shortHalfLifeNanos);
        if (longHalfLifeNanos < 1L) throw new IllegalArgumentException("longHalfLifeNanos must be >= 1, got " + longHalfLifeNanos);

        this.maxActorEntries = maxActorEntries;
        this.maxScopeConsumers = maxScopeConsumers;
        this.scopeWindowNanos = scopeWindowNanos;
        this.idleExpiryNanos = idleExpiryNanos;

        this.shortHalfLifeNanos = shortHalfLifeNanos;
        this.longHalfLifeNanos = longHalfLifeNanos;

        // Precompute "rate gain" such that decay = exp(-k*dtMinutes) and
        // k = ln(2) / halfLifeMinutes.
        this.shortRateGain = LN2 / (shortHalfLifeNanos / NANOS_PER_MINUTE);
        // Half-life and gain are linked: 2^(-dt/halfLife) equals exp(-gain * dtMinutes), so
        // charges scaled by the gain and decays computed with pow(0.5, ...) describe the same
        // curve.
        this.longRateGain = LN2 / (longHalfLifeNanos / NANOS_PER_MINUTE);

        // A null comparator passed here falls back to the same string ordering the no-arg
        // constructor uses.
        this.comparatorTieBreaker = (comparatorTieBreaker != null)
                ? comparatorTieBreaker
                : Comparator.comparing(String::valueOf);
    }

    /**
     * Record a unit of work consumed.
     *
     * <p>This performs two updates:</p>
     * <ol>
     *   <li><b>Scope tracking</b>: updates "last seen" time for {@code (scope, actorId)} using {@code nowNanos}.</li>
     *   <li><b>Actor cost accounting</b>: adds {@code unitCostNanos} of work to the actor's short/long EWMAs (ms/min).</li>
     * </ol>
     *
     * <p><b>Units:</b> {@code unitCostNanos} must be nanoseconds of work spent for a unit action.
     * Non-positive or non-finite values are treated as 0 (no cost applied).</p>
     *
     * <p><b>Time:</b> {@code nowNanos} must be a monotonic timestamp (nanoseconds). Measurements are computed using
     * durations against this timebase; epoch-millis will not work.</p>
     *
     * @param scope       caller-defined grouping (e.g., the thing being contended for)
     * @param actorId     actor id (no-op if null)
     * @param unitCostNanos work cost for one unit action, in nanoseconds
     * @param nowNanos    monotonic time in nanoseconds
     */
    public void recordConsumption(String scope, K actorId, double unitCostNanos, long nowNanos) {
        // A null actor records nothing, not even scope membership.
        if (actorId == null) return;

        // ---- 1) Keep distinct-consumer tracking ----
        if (scope != null && !scope.isEmpty()) {
            // computeIfAbsent makes sure racing callers for a new scope share a single consumer
            // map.
            ConcurrentHashMap<K, Long> consumers = scopeConsumers.computeIfAbsent(scope, k -> new ConcurrentHashMap<>());
            // Stale entries are dropped first, so actors outside the window neither count toward
            // the per-scope cap nor get picked over a live actor for eviction.
            evictExpiredScopeConsumers(consumers, nowNanos);

            // Only a newcomer can push the set past the cap; an actor already present just gets
            // its timestamp refreshed without evicting anyone.
            if (!consumers.containsKey(actorId) && consumers.size() >= maxScopeConsumers) {
                evictOldestScopeConsumer(consumers);
            }
            // Stores the latest sighting, overwriting any earlier timestamp for this actor in this
            // scope.
            consumers.put(actorId, nowNanos);
        }

        // ---- 2) Update actor cost EWMAs ----
        long costNanos = (Double.isNaN(unitCostNanos) || Double.isInfinite(unitCostNanos) || unitCostNanos <= 0.0)
                ? 0L
                : Math.round(unitCostNanos);

        // NaN, infinite, zero and negative costs become 0 and others are rounded, e.g. 1500.6
        // becomes 1501 ns; a zero charge still decays the EWMAs and refreshes the timestamp,
        // keeping the actor from idling out.
        recordCharge(actorId, costNanos, nowNanos);
    }

    /**
     * Best-effort count of distinct actors that have recently consumed work for {@code scope}.
     *
     * <p>
     * This is derived from the per-scope "last seen" timestamps map and is intended to be used as a
     * <b>consumer-count signal</b>. Callers can use it to split a fixed work budget across all
     * currently-contending consumers.
     * </p>
     *
     * <p><b>Notes:</b></p>
     * <ul>
     *   <li>The count is based on the <b>same scope string</b> used in
     *       {@link #recordConsumption(String, Object, double, long)}.</li>
     *   <li>Entries older than {@link #scopeWindowNanos()} are evicted for this scope as a side-effect.</li>
     *   <li>If no scope-specific consumers are known (for example, nobody recorded work for the scope yet), the
     *       method returns {@code 1}, so callers can always divide by this value.</li>
     * </ul>
     *
     * @param scope
     *        Caller-defined grouping used in {@link #recordConsumption(String, Object, double, long)}.
     * @param nowNanos
     *        Monotonic timestamp in nanoseconds (same timebase passed to recording/estimate calls).
     * @return
     *        Consumer count for the scope, at least 1. Returns {@code 1} when no scope-specific consumers are known
     *        or when {@code scope} is null or empty.
     */
    public int distinctConsumers(String scope, long nowNanos) {
        // The floor of 1 lets callers divide a budget by the result without checking for zero.
        if (scope == null || scope.isEmpty()) return 1;
        ConcurrentHashMap<K, Long> consumers = scopeConsumers.get(scope);
        if (consumers == null || consumers.isEmpty()) {
            return 1;
        }

        // Entries past the window are evicted before counting, so the result reflects only actors
        // seen within scopeWindowNanos of nowNanos.
        evictExpiredScopeConsumers(consumers, nowNanos);
        // Clamped into [1, maxScopeConsumers]; for example 0 live consumers after eviction still
        // reports 1.
        return Math.max(1, Math.min(maxScopeConsumers, consumers.size()));
    }

    /**
     * Record a single work cost event for an actor.
     *
     * <p><b>Units:</b> {@code costNanos} must be nanoseconds.</p>
     * <p><b>Time:</b> {@code nowNanos} must be a monotonic timestamp (nanoseconds) from the same timebase
     * used elsewhere (commonly {@link System#nanoTime()}).</p>
     *
     * <p>Update behavior:
     * - If no state exists (or it has expired), the actor is initialized from the charge amount in both EWMAs.
     * - Otherwise, both EWMAs apply time-based decay since last update, then add the new charge.
     * </p>
     *
     * <p>This method eliminates unit confusion by converting ns -> ms at the boundary.</p>
     *
     * @param actorId key id (no-op if null)
     * @param costNanos cost in nanoseconds
     * @param nowNanos monotonic time in nanoseconds
     */
    public void recordCharge(K actorId, long costNanos, long nowNanos) {
        // Null actor is a no-op, matching recordConsumption.
        if (actorId == null) return;

        // Converts to milliseconds, e.g. 2,500,000 ns becomes 2.5 ms; a negative costNanos passed
        // directly is clamped to 0.
        double costMs = Math.max(0.0, (double) costNanos / 1_000_000.0);

        // Fast path: an existing actor skips all map maintenance and goes straight to the
        // compare-and-set loop.
        AtomicReference<ActorState> slot = actorCosts.get(actorId);
        if (slot == null) {
            // Idle actors are purged before capacity is checked, so they are removed ahead of any
            // live actor.
            evictExpiredActors(nowNanos);
            // Evicts least recently updated actors until there is room; the loop stops if eviction
            // finds nothing, which happens when only the protected actor remains.
            while (actorCosts.size() >= maxActorEntries && !actorCosts.containsKey(actorId)) {
                if (!evictLeastRecentlyActiveActor(actorId)) break;
            }

            // The first charge seeds both EWMAs directly instead of decaying from zero.
            ActorState initial = newInitialActorState(costMs, nowNanos);
            AtomicReference<ActorState> created = new AtomicReference<>(initial);

            // putIfAbsent settles a race with another thread inserting the same actor: if that
            // thread won, this charge is applied to its slot through the CAS loop below, so it is
            // not dropped.
            AtomicReference<ActorState> existing = actorCosts.putIfAbsent(actorId, created);
            if (existing == null) {
                // Concurrent inserts can each pass the pre-check and overshoot the cap, so it is
                // checked again now, never evicting the actor just inserted.
                enforceCapAfterInsert(actorId, nowNanos);
                return;
            }
            slot = existing;
        }

        // Optimistic update: the next state is computed from a snapshot and published only if
        // nobody changed the slot meanwhile, otherwise it retries with the fresh value;
        // computeNextActorState has no side effects, so retrying is harmless.
        while (true) {
            ActorState prev = slot.get();
            if (prev == null) {
                // The slot was cleared for removal; drop it and charge a live slot instead.
                actorCosts.remove(actorId, slot);
                recordCharge(actorId, costNanos, nowNanos);
                return;
            }
            ActorState next = computeNextActorState(prev, costMs, nowNanos);
            if (slot.compareAndSet(prev, next)) return;
        }
    }

    /**
     * A charge of c ms seeds short = c * shortRateGain and long = c * longRateGain; with the
     * defaults, 2 ms gives about 2.77 and 0.139 ms/min.
     */
    private ActorState newInitialActorState(double costMs, long nowNanos) {
        // Initialize from this charge, scaled by each EWMA's rate gain
        return new ActorState(
                costMs * shortRateGain,
                costMs * longRateGain,
                nowNanos
        );
    }

    /**
     * Resets when the gap exceeds idleExpiryNanos, but only if time has moved forward; a timestamp
     * earlier than the stored one is never treated as expiry.
     */
    private ActorState computeNextActorState(ActorState prev, double costMs, long nowNanos) {
        // If expired or missing, reinitialize
        if (prev == null || (nowNanos - prev.lastUpdatedNanos() > idleExpiryNanos && nowNanos >= prev.lastUpdatedNanos())) {
            return newInitialActorState(costMs, nowNanos);
        }

        // A backwards clock reading gives dt = 0, so no decay is applied.
        long dtNanos = Math.max(0L, nowNanos - prev.lastUpdatedNanos());

        // decay multiplier = 2^(-dtNanos/halfLifeNanos)
        double decayShort = (dtNanos == 0L) ? 1.0 : Math.pow(0.5, (double) dtNanos / shortHalfLifeNanos);
        // Example with defaults: after 30 s the short EWMA is multiplied by 0.5 and the long one
        // by 2^(-0.05) ≈ 0.966.
        double decayLong  = (dtNanos == 0L) ? 1.0 : Math.pow(0.5, (double) dtNanos / longHalfLifeNanos);

        // The new charge is added after decay, scaled like the initial seed; e.g. short 2.77
        // decayed 30 s to 1.386 plus another 2 ms charge (2.77) gives about 4.16.
        double nextShort = prev.shortEwmaMsPerMin() * decayShort + (costMs * shortRateGain);
        double nextLong  = prev.longEwmaMsPerMin()  * decayLong  + (costMs * longRateGain);

        // monotonic-safe
        long nextTime = Math.max(prev.lastUpdatedNanos(), nowNanos);
        // The stored time never moves backwards, so a later decay is not measured from an
        // out-of-order timestamp.
        return new ActorState(nextShort, nextLong, nextTime);
    }

    // ---------------------------------------------------------------------
    // Queries
    // ---------------------------------------------------------------------

    /**
     * Return the current believable estimate for one actor at time {@code nowNanos}.
     *
     * <p>This performs read-time decay so the value reflects "now", even if the actor hasn't been charged recently.</p>
     *
     * <p><b>Time:</b> {@code nowNanos} must be a monotonic timestamp (nanoseconds).</p>
     *
     * @param actorId actor id (null returns null)
     * @param nowNanos monotonic time in nanoseconds
     * @return attribution entry with decayed EWMAs, or null if unknown/expired
     */
    public AttributionEntry<K> entry(K actorId, long nowNanos) {
        // Null actor, unknown actor, or an actor that has idled out all return null.
        if (actorId == null) return null;

        AtomicReference<ActorState> slot = actorCosts.get(actorId);
        if (slot == null) return null;

        ActorState state = slot.get();
        if (state == null) return null;

        // Expire idle actors (keeps the ledger bounded even between eviction calls)
        if (nowNanos - state.lastUpdatedNanos() > idleExpiryNanos && nowNanos >= state.lastUpdatedNanos()) {
            // The two-argument remove drops the entry only while it still maps to this same slot,
            // so a fresh slot inserted concurrently by recordCharge survives. The state is first
            // cleared, so a charger racing on this slot sees it as dead and moves to a live one.
            if (slot.compareAndSet(state, null)) actorCosts.remove(actorId, slot);
            return null;
        }

        // The stored state is decayed to nowNanos only for this result; it is not written back.
        return toDecayedEntry(actorId, state, nowNanos);
    }

    /**
     * Return the current believable estimate (ms/min) for a single actor at time {@code nowNanos}.
     *
     * <p>This is a convenience wrapper over {@link #entry(Object, long)} returning 0 if unknown/expired.</p>
     *
     * <p><b>Time:</b> {@code nowNanos} is a monotonic timestamp (nanos from the same timebase).
     */
    public double attributedCostMsPerMin(K actorId, long nowNanos) {
        AttributionEntry<K> e = entry(actorId, nowNanos);
        // Unknown or expired actors read as 0 ms/min.
        return e != null ? e.costMsPerMin() : 0.0;
    }

    /**
     * Return the top actors by current believable cost (ms/min), at time {@code nowNanos}.
     *
     * <p>Ordering:</p>
     * <ul>
     *   <li>Primary: descending by believable cost (ms/min)</li>
     *   <li>Secondary: configured tie-breaker comparator on actor id (stable ordering)</li>
     * </ul>
     *
     * <p><b>Units:</b> this method ranks by the blended {@link AttributionEntry#costMsPerMin()}.</p>
     *
     * @param limit max number of actors to return (use a large number to include all)
     * @param nowNanos monotonic time in nanoseconds
     * @return immutable list of top actors (as computed {@link AttributionEntry} snapshots)
     */
    public List<AttributionEntry<K>> topActors(int limit, long nowNanos) {
        // Identity mapper returns the AttributionEntry snapshots themselves.
        return topActors(limit, nowNanos, Function.identity());
    }

    /**
     * Return the top actors mapped into an output type {@code R}, ordered by current believable cost (ms/min)
     * at time {@code nowNanos}.
     *
     * <p>
     * This overload is useful when you want to avoid exposing {@link AttributionEntry} outside the ledger,
     * but tools and higher-level components need a projection (for example, <code>K → Double</code> weights).
     * </p>
     *
     * <p><b>Units:</b> ranking uses {@link AttributionEntry#costMsPerMin()}; the mapper may convert
     * entries to any domain you want (but callers should avoid mislabeling the resulting values).</p>
     *
     * @param limit max number of mapped results to return
     * @param nowNanos monotonic time in nanoseconds
     * @param mapper mapping function from {@link AttributionEntry} to {@code R}
     * @param <R> output type
     * @return immutable list of mapped results
     */
    public <R> List<R> topActors(int limit, long nowNanos, Function<AttributionEntry<K>, R> mapper) {
        // A non-positive limit or a null mapper yields an empty list without scanning or expiring
        // anything.
        if (limit <= 0 || mapper == null) return Collections.emptyList();

        // Builds a fresh list of decayed entries and expires idle actors along the way, so sorting
        // the list does not touch the ledger.
        List<AttributionEntry<K>> active = collectActiveEntries(nowNanos);
        if (active.isEmpty()) return Collections.emptyList();

        // reversed() applies only to the cost comparator, giving highest cost first, while ties
        // keep ascending tie-breaker order on actor id.
        active.sort(Comparator
                .comparingDouble(AttributionEntry<K>::costMsPerMin).reversed()
                .thenComparing(AttributionEntry<K>::actorId, comparatorTieBreaker)
        );

        // If limit is larger than the number of active actors, all of them are returned.
        int n = Math.min(limit, active.size());
        List<R> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(mapper.apply(active.get(i)));
        // The read-only wrapper keeps callers from changing the returned ranking.
        return Collections.unmodifiableList(out);
    }

    /**
     * p99 of current believable cost (ms/min).
     *
     * <p>
     * Computed on each call by scanning active actors at {@code nowNanos} and selecting
     * the 99th percentile value.
     * </p>
     *
     * <p><b>Units:</b> returned value is in <b>ms/min</b> (blended attribution cost).</p>
     *
     * @param nowNanos monotonic time in nanoseconds
     * @return p99 believable cost (ms/min), 0 if empty
     */
    public double costP99MsPerMin(long nowNanos) {
        List<AttributionEntry<K>> active = collectActiveEntries(nowNanos);
        if (active.isEmpty()) return 0.0;

        // Sorted ascending so the percentile can be taken by index.
        active.sort(Comparator.comparingDouble(AttributionEntry<K>::costMsPerMin));
        // Nearest-rank method: with 150 actors, ceil(148.5) = 149, so rank 148 is the 149th
        // smallest; with 1 actor, ceil(0.99) = 1 gives index 0.
        long rank = (long) Math.ceil(0.99 * active.size()) - 1L;
        // Clamps the index into range for any list size.
        int idx = (int) Math.min(active.size() - 1L, Math.max(0L, rank));
        return active.get(idx).costMsPerMin();
    }

    /**
     * Return the number of actors currently retained in the actor cost map.
     *
     * @param nowNanos monotonic time in nanoseconds (used to expire stale entries before counting)
     * @return active actor count
     */
    public int activeActorCount(long nowNanos) {
        // Unlike size(), this expires idle actors before counting.
        evictExpiredActors(nowNanos);
        return actorCosts.size();
    }

    /**
     * Return the current number of actor cost entries retained by the ledger.
     *
     * <p>This does not perform any idle expiry/eviction and is intended as a cheap size signal.</p>
     *
     * @return current actor entry count (best-effort concurrent snapshot)
     */
    public int size() {
        // Idle actors that have not yet been evicted are still counted here.
        return actorCosts.size();
    }

    // ---------------------------------------------------------------------
    // Maintenance
    // ---------------------------------------------------------------------

    /**
     * Remove a single actor from the ledger (actor cost state + scope consumer tracking).
     *
     * <p>This is a maintenance operation and does not affect time-based expiry/eviction logic.</p>
     *
     * @param actorId actor id (null returns false)
     * @return true if this actor had any data removed
     */
    public boolean evictActor(K actorId) {
        if (actorId == null) return false;

        boolean removed = false;
        // Drops the cost state unconditionally, without any idle check.
        removed |= (actorCosts.remove(actorId) != null);

        // Scans every scope map, so cost grows with the number of scopes; empty scope maps are
        // left in place.
        for (ConcurrentHashMap<K, Long> consumers : scopeConsumers.values()) {
            if (consumers.remove(actorId) != null) removed = true;
        }
        return removed;
    }

    /**
     * Clear all scope tracking and all actor cost state.
     */
    public void reset() {
        // Scope tracking and cost state are cleared separately, so a concurrent charge can land
        // between the two calls.
        scopeConsumers.clear();
        actorCosts.clear();
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /**
     * @return max retained actor cost entries
     */
    public int maxActorEntries() {
        // Configured cap on retained actor cost entries.
        return maxActorEntries;
    }

    /**
     * @return max retained consumers per scope
     */
    public int maxScopeConsumers() {
        // Configured cap on actors kept per scope.
        return maxScopeConsumers;
    }

    /**
     * @return scope window duration in nanoseconds
     */
    public long scopeWindowNanos() {
        // Fixed window for counting distinct consumers.
        return scopeWindowNanos;
    }

    /**
     * @return idle expiry duration in nanoseconds
     */
    public long idleExpiryNanos() {
        // Time without charges after which an actor's cost state is dropped.
        return idleExpiryNanos;
    }

    /**
     * @return short-term EWMA half-life in nanoseconds
     */
    public long shortHalfLifeNanos() {
        // Half-life used for the short decay and its rate gain.
        return shortHalfLifeNanos;
    }

    /**
     * @return long-term EWMA half-life in nanoseconds
     */
    public long longHalfLifeNanos() {
        // Half-life used for the long decay and its rate gain.
        return longHalfLifeNanos;
    }

    /**
     * Walks the map's weakly consistent view, so entries added or removed concurrently may or may
     * not appear.
     */
    private List<AttributionEntry<K>> collectActiveEntries(long nowNanos) {
        List<AttributionEntry<K>> list = new ArrayList<>();
        for (Map.Entry<K, AtomicReference<ActorState>> e : actorCosts.entrySet()) {
            K id = e.getKey();
            AtomicReference<ActorState> slot = e.getValue();
            if (id == null || slot == null) continue;

            ActorState state = slot.get();
            if (state == null) continue;

            // Expire idle actors (same rule as entry())
            if (nowNanos - state.lastUpdatedNanos() > idleExpiryNanos && nowNanos >= state.lastUpdatedNanos()) {
                // Same idle rule as entry(); conditional removal keeps a concurrently replaced
                // slot.
                if (slot.compareAndSet(state, null)) actorCosts.remove(id, slot);
                continue;
            }

            // Snapshots are decayed to nowNanos here, so every entry in one result is valued at
            // the same instant.
            list.add(toDecayedEntry(id, state, nowNanos));
        }
        return list;
    }

    /**
     * Apply read-time decay from state.lastUpdatedNanos to nowNanos and produce a published entry.
     */
    private AttributionEntry<K> toDecayedEntry(K actorId, ActorState state, long nowNanos) {
        // Same decay as computeNextActorState without adding a charge; a timestamp ahead of
        // nowNanos gives dt 0 and the stored values as they are.
        long dtNanos = Math.max(0L, nowNanos - state.lastUpdatedNanos());

        double decayShort = (dtNanos == 0L) ? 1.0 : Math.pow(0.5, (double) dtNanos / shortHalfLifeNanos);
        double decayLong  = (dtNanos == 0L) ? 1.0 : Math.pow(0.5, (double) dtNanos / longHalfLifeNanos);

        double ewmaShort = state.shortEwmaMsPerMin() * decayShort;
        double ewmaLong  = state.longEwmaMsPerMin()  * decayLong;

        // Mean as the "believable cost"
        double cost = 0.5 * (ewmaShort + ewmaLong);

        return new AttributionEntry<>(actorId, cost, ewmaShort, ewmaLong);
    }

    private void evictExpiredScopeConsumers(ConcurrentHashMap<K, Long> consumers, long nowNanos) {
        // removeIf on the entry-set view removes directly from the live concurrent map.
        consumers.entrySet().removeIf(e -> {
            Long last = e.getValue();
            if (last == null) return true;
            // An entry is dropped only when it lies strictly more than scopeWindowNanos in the
            // past; timestamps ahead of nowNanos are kept.
            return nowNanos >= last
                    && (nowNanos - last) > scopeWindowNanos;
        });
    }

    /**
     * Linear scan for the smallest timestamp; on ties the first one met in iteration order is
     * chosen.
     */
    private void evictOldestScopeConsumer(ConcurrentHashMap<K, Long> consumers) {
        K oldestKey = null;
        long oldestTime = Long.MAX_VALUE;

        for (Map.Entry<K, Long> e : consumers.entrySet()) {
            Long t = e.getValue();
            if (t == null) continue;
            if (t < oldestTime) {
                oldestTime = t;
                oldestKey = e.getKey();
            }
        }

        // If every value was skipped, nothing is removed and the set stays over its cap.
        if (oldestKey != null) {
            consumers.remove(oldestKey);
        }
    }

    /**
     * Full pass over all actors; cost is proportional to the map size on every call.
     */
    private void evictExpiredActors(long nowNanos) {
        for (Map.Entry<K, AtomicReference<ActorState>> e : actorCosts.entrySet()) {
            AtomicReference<ActorState> slot = e.getValue();
            ActorState st = (slot != null) ? slot.get() : null;

            // Keep only entries with known state that have not idled out
            if (st != null && (nowNanos < st.lastUpdatedNanos() || nowNanos - st.lastUpdatedNanos() <= idleExpiryNanos)) continue;

            // Conditional removal leaves a slot that was swapped concurrently in place.
            if (st == null || slot.compareAndSet(st, null)) actorCosts.remove(e.getKey(), slot);
        }
    }

    /**
     * Cheap exit when under the cap avoids a full scan on most inserts.
     */
    private void enforceCapAfterInsert(K protectedActorId, long nowNanos) {
        if (actorCosts.size() <= maxActorEntries) return;

        evictExpiredActors(nowNanos);
        // Each pass removes one actor; the loop stops once nothing but the protected actor is
        // left.
        while (actorCosts.size() > maxActorEntries) {
            if (!evictLeastRecentlyActiveActor(protectedActorId)) break;
        }
    }

    /**
     * Picks the actor with the oldest lastUpdatedNanos, never the protected one, and reports
     * whether anything was removed.
     */
    private boolean evictLeastRecentlyActiveActor(K protectedActorId) {
        K oldestId = null;
        AtomicReference<ActorState> oldestSlot = null;
        long oldestTime = Long.MAX_VALUE;

        for (Map.Entry<K, AtomicReference<ActorState>> e : actorCosts.entrySet()) {
            K id = e.getKey();
            if (id == null || id.equals(protectedActorId)) continue;

            AtomicReference<ActorState> slot = e.getValue();
            ActorState st = (slot != null) ? slot.get() : null;

            // Unknown state treated as oldest (preferential eviction)
            long t = (st != null) ? st.lastUpdatedNanos() : Long.MIN_VALUE;

            // The oldestId == null check makes sure the first candidate is always taken, even when
            // its time equals the Long.MAX_VALUE start.
            if (oldestId == null || t < oldestTime) {
                oldestTime = t;
                oldestId = id;
                oldestSlot = slot;
            }
        }

        if (oldestId != null) {
            // Removal is conditional on the slot seen during the scan; if another thread has
            // already replaced or removed it, nothing is removed but true is still returned.
            actorCosts.remove(oldestId, oldestSlot);
            return true;
        }
        return false;
    }
}
