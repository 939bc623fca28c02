/*
 * Wraps one ProbedShareAllocator and re-exposes its inputs and results as region-named records.
 * evaluate converts each GroupSignal to the delegate's signal type and runs one evaluation. It
 * then adapts the result into an AllocationSnapshot and publishes it in a volatile field, which
 * other threads read through latestSnapshot. Split, merge, candidate-deferral events and the
 * counters pass straight through to the delegate, which holds all allocation state. The published
 * group map is a lazy view that converts delegate entries on each access instead of copying them,
 * and reset clears the delegate and returns the published snapshot to EMPTY.
 */
package io.github.garmerio.rtp.common.governor;

import io.github.garmerio.rtp.common.predict.ProbedShareAllocator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Adapter delegating to {@link ProbedShareAllocator}, exposing region-specific type names
 * at the public surface.
 */
public final class RegionShareAllocator {
    /** Upper bound on aggregate borrowed headroom. */
    public static final long MAX_BORROWED_TOTAL_NANOS = ProbedShareAllocator.MAX_BORROWED_TOTAL_NANOS;
    /** Half a millisecond in nanoseconds. */
    public static final long HALF_MILLI_NANOS = ProbedShareAllocator.HALF_MILLI_NANOS;
    /** Idle-group expiry. */
    public static final long GROUP_IDLE_EXPIRY_NANOS = ProbedShareAllocator.GROUP_IDLE_EXPIRY_NANOS;
    /** Cooldown on growth of populated groups. */
    public static final long POPULATED_GROWTH_COOLDOWN_NANOS = ProbedShareAllocator.POPULATED_GROWTH_COOLDOWN_NANOS;
    /** How long a loan survives without a breach. */
    public static final long LOAN_NO_BREACH_NANOS = ProbedShareAllocator.LOAN_NO_BREACH_NANOS;
    /** Window after an external overload during which it vetoes. */
    public static final long OVERLOAD_VETO_WINDOW_NANOS = ProbedShareAllocator.OVERLOAD_VETO_WINDOW_NANOS;
    /** Deferral time after which a candidate counts as aged (60s). */
    public static final long CANDIDATE_AGING_NANOS = 60_000_000_000L;
    /** Deferral count after which a candidate counts as aged. */
    public static final int CANDIDATE_MAX_DEFERRALS = 8;
    /** Steering weight threshold. */
    public static final double HEADROOM_STEERING_THRESHOLD = 0.5;
    /** Full recovery horizon in seconds. */
    public static final double FULL_RECOVERY_SECONDS = 50.0;

    /**
     * One region group's own per-tick rates, queued work, population and breach state.
     */
    public record GroupSignal(String groupId, double interactiveNanosPerTick, double backgroundNanosPerTick,
                              double recentTwoSecRtpNanosPerTick, double queuedBackgroundNanos,
                              boolean queuedInteractiveWork, int population, boolean breached,
                              boolean exclusiveThreadInLastSecond) {
        /**
         * Sanitizes inputs before they reach the delegate: NaN or negative rates and queued
         * amounts become 0.0, and a negative population becomes 0. Only NaN and negatives are
         * tested, so positive infinity is left as it is.
         */
        public GroupSignal {
            // This ensures toProbedSignal never forwards a null group id.
            if (groupId == null) {
                groupId = "";
            }
            if (Double.isNaN(interactiveNanosPerTick) || interactiveNanosPerTick < 0.0) {
                interactiveNanosPerTick = 0.0;
            }
            if (Double.isNaN(backgroundNanosPerTick) || backgroundNanosPerTick < 0.0) {
                backgroundNanosPerTick = 0.0;
            }
            if (Double.isNaN(recentTwoSecRtpNanosPerTick) || recentTwoSecRtpNanosPerTick < 0.0) {
                recentTwoSecRtpNanosPerTick = 0.0;
            }
            if (Double.isNaN(queuedBackgroundNanos) || queuedBackgroundNanos < 0.0) {
                queuedBackgroundNanos = 0.0;
            }
            population = Math.max(0, population);
        }
    }

    /** One group's granted share this evaluation. */
    public record GroupAllocation(String groupId,
                                  long limitNanos,
                                  long shareNanos,
                                  long backgroundShareNanos,
                                  long loanNanos,
                                  long effectiveGroupBudgetNanos,
                                  long outerThreadCeilingNanos,
                                  double weight,
                                  double adjustedWeight,
                                  int population,
                                  double interactiveNanosPerTick,
                                  double backgroundNanosPerTick,
                                  boolean exclusiveThread) {
    }

    /** Per-region steering signal as (weight, adjusted_weight) pair. */
    public record RegionSteeringWeight(double weight, double adjustedWeight,
                                       double maxAdjustedWeightWithQueuedWork) {
        /** Consumer default for unowned points: weight 0.5, adjusted_weight 0.5, ratio 0.5. */
        public static final RegionSteeringWeight DEFAULT_UNOWNED =
                new RegionSteeringWeight(0.5, 0.5, 0.5);

        /** Can-promote-new: allocator weight >= 0.5 AND adjusted >= 0.5x max queued. */
        public boolean shouldProcessNow() {
            // Both tests allow 1e-9 of slack for floating-point rounding, so a weight of
            // 0.4999999999 still passes as 0.5. Example: weight 0.6, adjusted 0.3 and max queued
            // 0.8 fail, because 0.3 is below the required 0.4.
            return weight + 1.0e-9 >= HEADROOM_STEERING_THRESHOLD
                    && adjustedWeight + 1.0e-9 >= HEADROOM_STEERING_THRESHOLD * maxAdjustedWeightWithQueuedWork;
        }
    }

    /** Diagnostic projection of one evaluation. */
    public record AllocationSnapshot(long configuredSyncNanos,
                                     int activeGroups,
                                     int distinctThreads,
                                     long poolBudgetNanos,
                                     long lendablePoolNanos,
                                     long totalLentNanos,
                                     double maxAdjustedWeightWithQueuedWork,
                                     double fairnessIndexJ,
                                     double bystanderExposureMs,
                                     long breachesNotRtpTotal,
                                     Map<String, GroupAllocation> groups) {
        public AllocationSnapshot {
            // A non-empty map is wrapped as unmodifiable without a copy, so it reflects later
            // changes to the map passed in. toSnapshot relies on this to avoid copying the groups
            // on every evaluation.
            groups = groups == null || groups.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(groups);
        }

        /**
         * The starting and post-reset snapshot has no groups and a max adjusted weight of 0.5, so
         * steeringWeightForGroup returns 0.5 for every group, or 0 when permits are saturated.
         */
        public static final AllocationSnapshot EMPTY = new AllocationSnapshot(
                ComputeSignals.DEFAULT_SYNC_NANOS, 0, 0, 0L, 0L, 0L, 0.5, 1.0, 0.0, 0L,
                Collections.emptyMap());

        /**
         * Look up a group's steering weight. An unknown group gets weight 0 when permits are
         * saturated, otherwise 0.5.
         */
        public RegionSteeringWeight steeringWeightForGroup(String groupId, boolean permitsSaturated) {
            if (groupId != null) {
                GroupAllocation g = groups.get(groupId);
                // A known group reports its allocated weight and adjusted weight. A null or
                // unknown id falls through to the default below.
                if (g != null) {
                    return new RegionSteeringWeight(g.weight(), g.adjustedWeight(),
                            maxAdjustedWeightWithQueuedWork);
                }
            }
            // Example: with max adjusted 0.8 and permits free, an unknown group gets (0.5, 0.5,
            // 0.8) and shouldProcessNow passes, since 0.5 is at least 0.4. When saturated it gets
            // (0, 0, 0.8) and fails.
            double w = permitsSaturated ? 0.0 : 0.5;
            return new RegionSteeringWeight(w, w, maxAdjustedWeightWithQueuedWork);
        }
    }

    /**
     * Seeded with the default sync budget; each evaluate call supplies the current configured
     * value.
     */
    private final ProbedShareAllocator delegate = new ProbedShareAllocator(ComputeSignals.DEFAULT_SYNC_NANOS);
    /**
     * volatile, so a snapshot set by evaluate on one thread is visible to readers of
     * latestSnapshot on other threads. Readers always get a whole snapshot, because it is fully
     * built before assignment.
     */
    private volatile AllocationSnapshot latestSnapshot = AllocationSnapshot.EMPTY;

    /** One evaluation step — delegates to {@link ProbedShareAllocator#evaluate}. */
    public AllocationSnapshot evaluate(long configuredSyncNanos,
                                       long minShareNanos,
                                       int distinctThreads,
                                       boolean anyExternalOverloadNow,
                                       boolean permitsSaturated,
                                       Collection<GroupSignal> signals,
                                       long nowNanos) {
        // The converter is passed to the delegate rather than applied here, so the delegate maps
        // each signal itself; a null signal converts to null.
        ProbedShareAllocator.AllocationSnapshot snap =
                delegate.evaluate(configuredSyncNanos, minShareNanos, distinctThreads,
                        anyExternalOverloadNow, permitsSaturated, signals,
                        RegionShareAllocator::toProbedSignal, nowNanos);
        AllocationSnapshot adapted = toSnapshot(snap);
        // Assigned only after adaptation finishes, so readers never see a snapshot that is partly
        // converted.
        latestSnapshot = adapted;
        return adapted;
    }

    /** Record that a group was split. */
    public void recordSplit(String oldGroupId, String newGroupId, long configuredSyncNanos, long nowNanos) {
        delegate.recordSplit(oldGroupId, newGroupId, configuredSyncNanos, nowNanos);
    }

    /** Record that two groups were merged. */
    public void recordMerge(String survivingGroupId, String absorbedGroupId, long nowNanos) {
        delegate.recordMerge(survivingGroupId, absorbedGroupId, nowNanos);
    }

    /** Whether a deferred candidate has aged enough to be admitted. */
    public static boolean isCandidateAged(int deferralCount, long unpausedDeferredNanos) {
        // Static pass-through; whether a candidate counts as aged is decided entirely by the
        // delegate.
        return ProbedShareAllocator.isCandidateAged(deferralCount, unpausedDeferredNanos);
    }

    public void recordCandidateDeferred() {
        delegate.recordCandidateDeferred();
    }

    public void recordCandidateAged() {
        delegate.recordCandidateAged();
    }

    public long deferredTotal() {
        return delegate.deferredTotal();
    }

    public long agedTotal() {
        return delegate.agedTotal();
    }

    public long breachesNotRtpTotal() {
        // Reports the delegate's breachesNotAttributedTotal under the region-facing name.
        return delegate.breachesNotAttributedTotal();
    }

    public AllocationSnapshot latestSnapshot() {
        return latestSnapshot;
    }

    /** Number of tracked groups. */
    public int trackedGroupCount(long nowNanos) {
        return delegate.trackedGroupCount(nowNanos);
    }

    /** A group's current limit, or null if the delegate has none. */
    public Double currentGroupLimitNanos(String groupId) {
        // A null result means the delegate tracks no limit for that group.
        return delegate.currentGroupLimitNanos(groupId);
    }

    public void reset() {
        delegate.reset();
        // The delegate is cleared first, then the published snapshot goes back to EMPTY, so
        // readers afterward get default steering weights.
        latestSnapshot = AllocationSnapshot.EMPTY;
    }

    private static ProbedShareAllocator.GroupSignal toProbedSignal(GroupSignal sig) {
        if (sig == null) {
            // A null signal converts to null rather than throwing.
            return null;
        }
        return new ProbedShareAllocator.GroupSignal(sig.groupId(), sig.interactiveNanosPerTick(),
                sig.backgroundNanosPerTick(), sig.recentTwoSecRtpNanosPerTick(), sig.queuedBackgroundNanos(),
                sig.queuedInteractiveWork(), sig.population(), sig.breached(),
                sig.exclusiveThreadInLastSecond());
    }

    private static GroupAllocation toGroupAllocation(ProbedShareAllocator.GroupAllocation g) {
        if (g == null) {
            // A missing entry converts to null, which keeps the map view's get returning null for
            // absent keys.
            return null;
        }
        return new GroupAllocation(g.groupId(), g.limitNanos(), g.shareNanos(), g.backgroundShareNanos(),
                g.loanNanos(), g.effectiveGroupBudgetNanos(), g.outerThreadCeilingNanos(), g.weight(),
                g.adjustedWeight(), g.population(), g.interactiveNanosPerTick(),
                g.backgroundNanosPerTick(), g.exclusiveThread());
    }

    private static AllocationSnapshot toSnapshot(ProbedShareAllocator.AllocationSnapshot snap) {
        // Lazy-mapping view over the delegate's published map (no per-evaluation map copy).
        Map<String, GroupAllocation> groups = snap.groups().isEmpty()
                ? Collections.emptyMap()
                : new GroupAllocationMapView(snap.groups());
        // Copies the scalar fields one for one; the delegate's breachesNotAttributedTotal fills
        // breachesNotRtpTotal.
        return new AllocationSnapshot(snap.configuredSyncNanos(), snap.activeGroups(),
                snap.distinctThreads(), snap.poolBudgetNanos(), snap.lendablePoolNanos(),
                snap.totalLentNanos(), snap.maxAdjustedWeightWithQueuedWork(),
                snap.fairnessIndexJ(), snap.bystanderExposureMs(), snap.breachesNotAttributedTotal(),
                groups);
    }

    /**
     * Presents a read-only map over the delegate's group map. Size, emptiness and key lookups go
     * straight to the backing map, while get and iteration convert entries on demand, so each
     * access builds a fresh record and later changes in the backing map show through. put is not
     * overridden, so the inherited AbstractMap put throws UnsupportedOperationException.
     */
    private static final class GroupAllocationMapView extends AbstractMap<String, GroupAllocation> {
        private final Map<String, ProbedShareAllocator.GroupAllocation> backing;

        GroupAllocationMapView(Map<String, ProbedShareAllocator.GroupAllocation> backing) {
            this.backing = backing;
        }

        @Override
        public int size() {
            return backing.size();
        }

        @Override
        public boolean isEmpty() {
            return backing.isEmpty();
        }

        @Override
        public boolean containsKey(Object key) {
            return backing.containsKey(key);
        }

        @Override
        public GroupAllocation get(Object key) {
            return toGroupAllocation(backing.get(key));
        }

        @Override
        public Set<Entry<String, GroupAllocation>> entrySet() {
            return new AbstractSet<Entry<String, GroupAllocation>>() {
                @Override
                public Iterator<Entry<String, GroupAllocation>> iterator() {
                    // Iterates in the backing map's order. The returned iterator has no remove, so
                    // removing through the entry set is unsupported.
                    Iterator<Entry<String, ProbedShareAllocator.GroupAllocation>> it = backing.entrySet().iterator();
                    return new Iterator<Entry<String, GroupAllocation>>() {
                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public Entry<String, GroupAllocation> next() {
                            Entry<String, ProbedShareAllocator.GroupAllocation> e = it.next();
                            // Each entry is immutable, so setValue throws and cannot reach the
                            // backing map.
                            return new SimpleImmutableEntry<>(e.getKey(), toGroupAllocation(e.getValue()));
                        }
                    };
                }

                @Override
                public int size() {
                    return backing.size();
                }
            };
        }
    }
}
