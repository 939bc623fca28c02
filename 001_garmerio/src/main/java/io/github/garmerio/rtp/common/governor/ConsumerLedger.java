/*
 * Records per-player background-work cost and which players consumed work in each region by
 * forwarding every call to one WorkAttributionLedger keyed by player UUID. All state lives in that
 * delegate; this class holds no locks or caches of its own. It also turns the ledger's generic
 * attribution entries into ConsumerCostEntry records for callers. Every time-dependent method
 * takes the caller's nowNanos, so writes and reads should use the same clock for windows, expiry
 * and half-lives to line up. A static helper also turns planned region refill rates into shares
 * for snapshots.
 */
package io.github.garmerio.rtp.common.governor;

import io.github.garmerio.rtp.common.predict.WaterFillingAllocator;
import io.github.garmerio.rtp.common.predict.WorkAttributionLedger;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-player attribution of background work consumed, and per-region distinct-consumer counts.
 *
 * <p>A thin adapter over {@link WorkAttributionLedger} keyed by player {@link UUID}.
 *
 * <ul>
 *   <li>{@link #recordConsumption(String, UUID, double, long)} records that a player consumed
 *       background work in a region.</li>
 *   <li>{@link #distinctConsumers(String, long)} reads the count of distinct consumers in a
 *       region within {@link #REGION_WINDOW_NANOS}.</li>
 *   <li>{@link #recordPlayerCharge(UUID, long, long)} records per-player cost, read back via
 *       {@link #playerEntry(UUID, long)} / {@link #attributedCostMsPerMin(UUID, long)}
 *       / {@link #topConsumers(int, long)}.</li>
 * </ul>
 *
 * <p>Region entries are bounded by {@link #MAX_REGION_CONSUMERS}; per-player entries are bounded
 * by {@link #MAX_PLAYER_ENTRIES} and can be removed via {@link #evictPlayer(UUID)} / {@link #reset()}.
 */
public final class ConsumerLedger {
    /** Upper bound on tracked regions. */
    public static final int MAX_REGION_CONSUMERS = 4096;
    /** Per-region consumer window. */
    public static final long REGION_WINDOW_NANOS = WorkAttributionLedger.DEFAULT_SCOPE_WINDOW_NANOS;
    /**
     * Alias of REGION_WINDOW_NANOS with the same value, which comes from the ledger default, so
     * the two can never differ.
     */
    public static final long TEN_MINUTES_NANOS = REGION_WINDOW_NANOS;
    /** Upper bound on tracked players. */
    public static final int MAX_PLAYER_ENTRIES = 4096;
    /** Idle-expiry for region and player entries. */
    public static final long IDLE_EXPIRY_NANOS = WorkAttributionLedger.DEFAULT_IDLE_EXPIRY_NANOS;
    /**
     * Alias of IDLE_EXPIRY_NANOS; like the window alias, its value follows the ledger default
     * rather than being set here.
     */
    public static final long THIRTY_MINUTES_NANOS = IDLE_EXPIRY_NANOS;
    /** Short/long half-lives for per-player attributed-cost EWMAs. */
    public static final long SHORT_HALF_LIFE_NANOS = WorkAttributionLedger.DEFAULT_SHORT_HALF_LIFE_NANOS;
    /**
     * These two half-lives drive the EWMAs that toConsumerCostEntry exposes as ewma30sMsPerMin and
     * ewma10mMsPerMin.
     */
    public static final long LONG_HALF_LIFE_NANOS = WorkAttributionLedger.DEFAULT_LONG_HALF_LIFE_NANOS;

    /** Read-safe snapshot of one player's attributed cost. */
    public record ConsumerCostEntry(UUID playerId, double costMsPerMin, double ewma30sMsPerMin, double ewma10mMsPerMin) {}

    /**
     * Arguments are positional in this order: player cap, region cap, region window, idle expiry,
     * short half-life, long half-life, then an ordering of UUIDs by their string text that the
     * delegate uses wherever it needs to order actors.
     */
    private final WorkAttributionLedger<UUID> delegate = new WorkAttributionLedger<>(
            MAX_PLAYER_ENTRIES,
            MAX_REGION_CONSUMERS,
            REGION_WINDOW_NANOS,
            IDLE_EXPIRY_NANOS,
            SHORT_HALF_LIFE_NANOS,
            LONG_HALF_LIFE_NANOS,
            Comparator.comparing(UUID::toString));

    /**
     * Looks up the active governor on every call instead of holding an instance, so a caller that
     * keeps the returned reference won't follow a later change of active governor.
     */
    public static ConsumerLedger active() {
        return ComputeGovernor.active().consumerLedger();
    }

    /**
     * Record that {@code playerId} consumed background work in {@code region}.
     */
    public void recordConsumption(String region, UUID playerId, double unitCostNanos, long nowNanos) {
        // Forwards unchanged. The cost is fractional here, unlike the whole-nanosecond cost that
        // recordPlayerCharge takes.
        delegate.recordConsumption(region, playerId, unitCostNanos, nowNanos);
    }

    /**
     * The count of distinct consumers in {@code region} within the last {@link #REGION_WINDOW_NANOS}.
     */
    public int distinctConsumers(String region, long nowNanos) {
        return delegate.distinctConsumers(region, nowNanos);
    }

    /** Write point for per-player cost attribution. */
    public void recordPlayerCharge(UUID playerId, long costNanos, long nowNanos) {
        delegate.recordCharge(playerId, costNanos, nowNanos);
    }

    public ConsumerCostEntry playerEntry(UUID playerId, long nowNanos) {
        WorkAttributionLedger.AttributionEntry<UUID> entry = delegate.entry(playerId, nowNanos);
        // Returns null when the delegate has no entry for the player at nowNanos; otherwise the
        // delegate's short and long EWMAs map onto the 30s and 10m fields.
        return entry != null ? toConsumerCostEntry(entry) : null;
    }

    public double attributedCostMsPerMin(UUID playerId, long nowNanos) {
        return delegate.attributedCostMsPerMin(playerId, nowNanos);
    }

    public List<ConsumerCostEntry> topConsumers(int limit, long nowNanos) {
        // Passes the converter so the delegate builds ConsumerCostEntry records itself; the limit
        // and the ordering are applied inside the delegate.
        return delegate.topActors(limit, nowNanos, ConsumerLedger::toConsumerCostEntry);
    }

    public double costP99MsPerMin(long nowNanos) {
        return delegate.costP99MsPerMin(nowNanos);
    }

    public int activePlayerCount(long nowNanos) {
        return delegate.activeActorCount(nowNanos);
    }

    public int size() {
        return delegate.size();
    }

    /** Evict one player's entry. */
    public boolean evictPlayer(UUID playerId) {
        // Returns the delegate's result unchanged.
        return delegate.evictActor(playerId);
    }

    public void reset() {
        delegate.reset();
    }

    /**
     * Normalizes each region's planned refill rate into a share via
     * {@link WaterFillingAllocator#normalizeShares}.
     */
    public static Map<String, Double> computeRegionRefillShares(Map<String, Double> plannedRates) {
        // Static and independent of any ledger state; GovernorSnapshot calls it to fill
        // regionRefillShares.
        return WaterFillingAllocator.normalizeShares(plannedRates);
    }

    private static ConsumerCostEntry toConsumerCostEntry(WorkAttributionLedger.AttributionEntry<UUID> entry) {
        // Maps the fields one for one: actorId to playerId, the short EWMA to ewma30sMsPerMin and
        // the long EWMA to ewma10mMsPerMin.
        return new ConsumerCostEntry(entry.actorId(), entry.costMsPerMin(), entry.shortEwmaMsPerMin(), entry.longEwmaMsPerMin());
    }

}
