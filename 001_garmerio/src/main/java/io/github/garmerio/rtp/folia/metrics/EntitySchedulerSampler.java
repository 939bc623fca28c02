/*
 * Measures how late per-player entity-scheduler tasks run and how many players fall in each
 * 8x8-chunk section, and publishes one CellSample per section for lookup. Each runRound call
 * admits up to 64 players from the online list, starting at a cursor. Each admitted player gets a
 * probe whose tick callback counts owned sections on its first run and measures the gaps between
 * later runs. A probe that reaches ten runs publishes its sections and is dropped; a retired probe
 * is dropped without publishing. When the cursor has wrapped and no probes remain,
 * completeRotationAndPublish folds the per-rotation counts into publishedSamples, and
 * sampleForCell reads them back.
 */
package io.github.garmerio.rtp.folia.metrics;

import io.github.garmerio.rtp.common.bit.PlatformHookBitComponent;
import io.github.garmerio.rtp.common.governor.ComputeBudget;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Samples per-cell player counts and entity-scheduler lateness by scheduling
 * one 10-run entity-scheduler probe per player.
 *
 * <p>{@link #runRound} rotates through the online-player list in batches of
 * {@link #MAX_PLAYERS_PER_ROUND}; each player starts a 10-run entity-scheduler
 * task at 1-tick period. The first run counts the active cells owned by the
 * current region into 8x8-chunk sections; later runs measure the gaps between
 * runs for overrun and breach signals.
 *
 * <p>Retired probes are dropped from the rotation.
 */
public final class EntitySchedulerSampler {
    /**
     * Batch size: a rotation over N players takes ceil(N / 64) rounds, so 130 players need 3
     * rounds.
     */
    public static final int MAX_PLAYERS_PER_ROUND = 64;
    public static final int RUNS_PER_PLAYER = 10;
    /**
     * Freshness window for carrying an earlier breach into a new sample; sampleForCell also scales
     * it to get the stale threshold.
     */
    public static final long ROUND_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(2);
    /**
     * Any gap between probe runs above 60 ms counts as one overrun, both on the probe and in
     * overrunsTotal.
     */
    public static final long OVERRUN_GAP_NANOS = TimeUnit.MILLISECONDS.toNanos(60);
    /**
     * A single gap above 100 ms breaches at once; otherwise two overruns are needed, so gaps of 70
     * ms and then 80 ms breach on the second.
     */
    public static final long SEVERE_BREACH_GAP_NANOS = TimeUnit.MILLISECONDS.toNanos(100);
    public static final int OVERRUNS_FOR_BREACH = 2;
    /**
     * Shifting chunk coordinates right by 3 maps 8 chunks to one section, and the arithmetic shift
     * floors negatives: cx 7 gives 0, cx -1 gives -1, cx -9 gives -2.
     */
    public static final int CELL_SHIFT = 3;

    /**
     * Holds chunk coordinates; sx and sz derive the section with the same shift that sampleForCell
     * uses, so both sides agree on keys.
     */
    public record CellCoord(UUID worldId, World world, int cx, int cz) {
        public int sx() { return cx >> CELL_SHIFT; }
        public int sz() { return cz >> CELL_SHIFT; }
    }

    public record CellSample(int population, boolean breached, long maxGapNanos, int overrunsInWindow,
                             long sampledAtNanos, boolean stale) {}

    @FunctionalInterface
    public interface TaskHandle {
        void cancel();
    }

    @FunctionalInterface
    public interface PlayerTaskScheduler {
        /**
         * Returning null means the player could not be scheduled, and runRound then counts the
         * player as not admitted.
         */
        TaskHandle scheduleAtFixedRate(UUID playerId, Runnable runCallback, Runnable retiredCallback);
    }

    @FunctionalInterface
    public interface OwnershipChecker {
        boolean isOwnedByCurrentRegion(UUID worldId, World world, int cx, int cz);
    }

    private final LongSupplier clock;
    private final BooleanSupplier enabledSupplier;
    private final Supplier<List<UUID>> onlinePlayersSupplier;
    private final Supplier<Collection<CellCoord>> activeCellsSupplier;
    private final OwnershipChecker ownershipChecker;
    private final PlayerTaskScheduler playerTaskScheduler;

    /**
     * Mutable state of one ten-run probe; only the finished flag is shared for one-shot teardown,
     * while the counters are updated by the tick callback.
     */
    private static final class ActivePlayerProbe {
        final UUID playerId;
        final AtomicBoolean finished = new AtomicBoolean(false);
        final Set<CellKey> matchedCells = new HashSet<>();
        volatile TaskHandle handle;
        int runCount = 0;
        /**
         * Stays at Long.MIN_VALUE until the first run sets it; the gap branch runs only after
         * that, so the sentinel never enters a subtraction.
         */
        long lastRunNanos = Long.MIN_VALUE;
        int overruns = 0;
        long maxGapNanos = 0L;
        boolean breached = false;

        ActivePlayerProbe(UUID playerId) {
            this.playerId = playerId;
        }

        void cancelAndClear() {
            // The compare-and-set makes teardown happen once even when completion, retirement and
            // replacement all call it.
            if (finished.compareAndSet(false, true)) {
                matchedCells.clear();
                TaskHandle h = handle;
                // The handle is nulled before cancelling, so a second path sees no handle to
                // cancel.
                handle = null;
                if (h != null) {
                    try {
                        h.cancel();
                    } catch (Throwable T) {
                        // A failing cancel is recorded instead of thrown, so callers still finish
                        // their removal and publishing.
                        PlatformHookBitComponent.recordStateSamplerDegraded("EntitySchedulerSampler#cancelAndClear", T);
                    }
                }
            }
        }
    }

    /**
     * Section-level key: every chunk in the same 8x8 section and world maps to one entry.
     */
    private record CellKey(UUID worldId, int sx, int sz) {}

    /**
     * At most one probe per player id; the rotation counts as finished only when this map is
     * empty.
     */
    private final ConcurrentHashMap<UUID, ActivePlayerProbe> activeProbes = new ConcurrentHashMap<>();
    /**
     * Counts, per section, the probes in the current rotation that found the section owned; it is
     * cleared when the rotation completes.
     */
    private final ConcurrentHashMap<CellKey, AtomicInteger> rotationCounts = new ConcurrentHashMap<>();
    /**
     * Last published sample per section; it outlives rotations and is emptied only by shutdown.
     */
    private final ConcurrentHashMap<CellKey, CellSample> publishedSamples = new ConcurrentHashMap<>();

    private final AtomicLong overrunsTotal = new AtomicLong(0L);
    private final AtomicLong breachesTotal = new AtomicLong(0L);

    /**
     * Index into the online list where the next round starts; 0 after a wrap is one of the
     * conditions that lets probe callbacks complete the rotation.
     */
    private int rotationCursor = 0;
    /**
     * True from a wrap until that rotation has been completed once.
     */
    private final AtomicBoolean rotationCompletionPending = new AtomicBoolean(false);
    private int roundsInCurrentRotation = 0;
    /**
     * Set to ceil(online / 64) at each rotation start and kept across shutdown; it scales the
     * stale threshold.
     */
    private int expectedRoundsInRotation = 1;
    /**
     * Holds Long.MIN_VALUE until a rotation has completed.
     */
    private volatile long lastCompletedRotationNanos = Long.MIN_VALUE;

    /** Production constructor (Folia). */
    public EntitySchedulerSampler(Plugin plugin, LongSupplier clock, Supplier<Collection<CellCoord>> activeCellsSupplier) {
        this(
                clock,
                EntitySchedulerSampler::defaultEnabled,
                () -> {
                    // Failure while listing players is recorded and yields whatever ids were
                    // gathered, possibly none.
                    List<UUID> ids = new ArrayList<>();
                    try {
                        for (Player p : Bukkit.getOnlinePlayers()) {
                            if (p != null && p.isOnline()) {
                                ids.add(p.getUniqueId());
                            }
                        }
                    } catch (Throwable T) {
                        PlatformHookBitComponent.recordStateSamplerDegraded("EntitySchedulerSampler#getOnlinePlayers", T);
                    }
                    return ids;
                },
                activeCellsSupplier,
                (worldId, world, cx, cz) -> world != null && Bukkit.isOwnedByCurrentRegion(world, cx, cz),
                (playerId, runCallback, retiredCallback) -> {
                    // A disabled plugin or an offline player yields null, which the sampler treats
                    // as not admitted.
                    if (plugin == null || !plugin.isEnabled()) {
                        return null;
                    }
                    Player player = Bukkit.getPlayer(playerId);
                    if (player == null || !player.isOnline()) {
                        return null;
                    }
                    // Starts after one tick and repeats every tick; the retired callback is passed
                    // straight through to the player's scheduler, and the returned handle wraps
                    // the task's cancel.
                    ScheduledTask st = player.getScheduler().runAtFixedRate(plugin, task -> runCallback.run(), retiredCallback, 1L, 1L);
                    return st != null ? st::cancel : null;
                });
    }

    /** Constructor with explicit collaborators. */
    public EntitySchedulerSampler(
            LongSupplier clock,
            BooleanSupplier enabledSupplier,
            Supplier<List<UUID>> onlinePlayersSupplier,
            Supplier<Collection<CellCoord>> activeCellsSupplier,
            OwnershipChecker ownershipChecker,
            PlayerTaskScheduler playerTaskScheduler) {
        this.clock = clock;
        this.enabledSupplier = enabledSupplier;
        this.onlinePlayersSupplier = onlinePlayersSupplier;
        this.activeCellsSupplier = activeCellsSupplier;
        this.ownershipChecker = ownershipChecker;
        this.playerTaskScheduler = playerTaskScheduler;
    }

    static boolean defaultEnabled() {
        ComputeBudget b = ComputeGovernor.currentBudget();
        // Sampling runs when the current budget auto-tunes or is observe-only, or when the observe
        // property is on.
        return (b != null && (b.autoTune() || b.observeOnly()))
                || ComputeGovernor.isObservePropertyEnabled();
    }

    /**
     * Starts at most one 10-run probe per player in the current batch. Returns
     * the number of player probes successfully admitted this round.
     */
    public int runRound() {
        if (!enabledSupplier.getAsBoolean()) {
            // Disabling cancels in-flight probes but leaves published samples and pending counts
            // in place.
            cancelAllActiveProbes();
            return 0;
        }

        List<UUID> online = onlinePlayersSupplier.get();
        if (online == null || online.isEmpty()) {
            // With no players, the rotation completes at once with an empty active list, so only
            // sections already counted are republished.
            completeRotationAndPublish(clock.getAsLong(), Collections.emptyList());
            rotationCursor = 0;
            roundsInCurrentRotation = 0;
            return 0;
        }

        int totalOnline = online.size();
        if (rotationCursor >= totalOnline || roundsInCurrentRotation == 0) {
            // A shrink/restart can leave a cursor beyond the current list. Treat
            // that as a new rotation instead of issuing an empty round forever.
            rotationCursor = 0;
            roundsInCurrentRotation = 0;
            // Ceiling division: 130 players gives (130 + 63) / 64 = 3 expected rounds.
            expectedRoundsInRotation = Math.max(1, (totalOnline + MAX_PLAYERS_PER_ROUND - 1) / MAX_PLAYERS_PER_ROUND);
        }

        // The last batch may be short: with 130 players and the cursor at 128, only 2 players
        // start.
        int countThisRound = Math.min(MAX_PLAYERS_PER_ROUND, totalOnline - rotationCursor);
        int started = 0;
        for (int i = 0; i < countThisRound; i++) {
            UUID playerId = online.get(rotationCursor + i);
            // A null id still uses up its slot in this batch.
            if (playerId == null) {
                continue;
            }
            if (startProbeForPlayer(playerId)) {
                started++;
            }
        }
        rotationCursor += countThisRound;
        roundsInCurrentRotation++;
        if (rotationCursor >= totalOnline) {
            rotationCursor = 0;
            roundsInCurrentRotation = 0;
            rotationCompletionPending.set(true);
            // If probes are still in flight, the rotation is completed after
            // the last of them finishes or retires.
            if (activeProbes.isEmpty() && rotationCompletionPending.compareAndSet(true, false)) {
                // Completes right away only if every probe already finished; otherwise the last
                // probe to finish or retire completes it.
                completeRotationAndPublish(clock.getAsLong(), activeCellsSupplier.get());
            }
        }
        return started;
    }

    private boolean startProbeForPlayer(UUID playerId) {
        // Never allow two probes for one player. If a still-active player is
        // re-admitted, retire the old probe first.
        ActivePlayerProbe existing = activeProbes.remove(playerId);
        if (existing != null) {
            existing.cancelAndClear();
        }

        ActivePlayerProbe probe = new ActivePlayerProbe(playerId);
        // The probe goes into the map before scheduling, because the retired callback may run
        // inside scheduleAtFixedRate and must find it there.
        activeProbes.put(playerId, probe);
        TaskHandle handle = playerTaskScheduler.scheduleAtFixedRate(playerId, () -> onProbeTick(probe), () -> onProbeRetired(probe));
        if (handle == null) {
            // The conditional remove affects only this probe, never a newer one for the same
            // player.
            activeProbes.remove(playerId, probe);
            probe.cancelAndClear();
            // A failed start can be the last outstanding event after a wrap, so it may complete
            // the rotation itself.
            if (activeProbes.isEmpty() && rotationCursor == 0 && rotationCompletionPending.compareAndSet(true, false)) {
                completeRotationAndPublish(clock.getAsLong(), activeCellsSupplier.get());
            }
            return false;
        }
        probe.handle = handle;
        // If retirement ran before the handle was stored, cancelAndClear found no handle, so the
        // task is cancelled here.
        if (probe.finished.get()) {
            // The retired callback can run before the scheduler returns its handle.
            handle.cancel();
        }
        return true;
    }

    private void onProbeTick(ActivePlayerProbe probe) {
        // Ticks that arrive after teardown change nothing.
        if (probe.finished.get()) {
            return;
        }

        long now = clock.getAsLong();
        probe.runCount++;
        // The first run only sets the baseline time and records sections; gaps are measured from
        // the second run on.
        if (probe.runCount == 1) {
            // The first run establishes the clock and counts the cells owned
            // by the current region.
            probe.lastRunNanos = now;
            Collection<CellCoord> activeCells = activeCellsSupplier.get();
            if (activeCells != null) {
                for (CellCoord cell : activeCells) {
                    if (cell == null || cell.worldId() == null) {
                        continue;
                    }
                    if (!ownershipChecker.isOwnedByCurrentRegion(cell.worldId(), cell.world(), cell.cx(), cell.cz())) {
                        continue;
                    }
                    CellKey key = new CellKey(cell.worldId(), cell.sx(), cell.sz());
                    // The set keeps one player from adding to the same section twice, even when
                    // several of its chunks are active.
                    if (probe.matchedCells.add(key)) {
                        rotationCounts.computeIfAbsent(key, k -> new AtomicInteger(0)).incrementAndGet();
                    }
                }
            }
        } else {
            // Clamped at zero so that a clock stepping back cannot produce a negative gap.
            long gap = Math.max(0L, now - probe.lastRunNanos);
            probe.lastRunNanos = now;
            if (gap > probe.maxGapNanos) {
                probe.maxGapNanos = gap;
            }
            if (gap > OVERRUN_GAP_NANOS) {
                probe.overruns++;
                overrunsTotal.incrementAndGet();
            }
            if (gap > SEVERE_BREACH_GAP_NANOS || probe.overruns >= OVERRUNS_FOR_BREACH) {
                // A probe adds to breachesTotal at most once, however many later gaps qualify.
                if (!probe.breached) {
                    probe.breached = true;
                    breachesTotal.incrementAndGet();
                }
            }
        }

        // Ten runs give one baseline and nine measured gaps before the probe finishes.
        if (probe.runCount >= RUNS_PER_PLAYER) {
            finishCompletedProbe(probe, now);
        }
    }

    private void finishCompletedProbe(ActivePlayerProbe probe, long nowNanos) {
        // Copied before cancelAndClear, which empties matchedCells and ends the probe's state.
        Set<CellKey> cells = new HashSet<>(probe.matchedCells);
        boolean breached = probe.breached;
        long maxGap = probe.maxGapNanos;
        int overruns = probe.overruns;

        activeProbes.remove(probe.playerId, probe);
        probe.cancelAndClear();

        for (CellKey key : cells) {
            AtomicInteger rotPop = rotationCounts.get(key);
            // Falls back to 1 when no counter exists, for example after a rotation completion
            // cleared the counts before this probe finished.
            int pop = rotPop != null ? rotPop.get() : 1;
            CellSample prev = publishedSamples.get(key);
            // A counted population of 0 keeps the previous sample's population.
            int finalPop = (prev != null && pop == 0) ? prev.population() : pop;
            // A breach carries over from the previous sample only if that sample is younger than 2
            // seconds.
            boolean finalBreach = breached || (prev != null
                    && (nowNanos - prev.sampledAtNanos()) < ROUND_INTERVAL_NANOS
                    && prev.breached());
            publishedSamples.put(key, new CellSample(
                    finalPop,
                    finalBreach,
                    Math.max(maxGap, prev != null ? prev.maxGapNanos() : 0L),
                    Math.max(overruns, prev != null ? prev.overrunsInWindow() : 0),
                    nowNanos,
                    false));
        }

        // After a wrap, the last probe to finish publishes the whole rotation.
        if (activeProbes.isEmpty() && rotationCursor == 0 && rotationCompletionPending.compareAndSet(true, false)) {
            completeRotationAndPublish(nowNanos, activeCellsSupplier.get());
        }
    }

    private void completeRotationAndPublish(long nowNanos, Collection<CellCoord> activeCells) {
        lastCompletedRotationNanos = nowNanos;
        Set<CellKey> touched = new HashSet<>();
        if (activeCells != null) {
            for (CellCoord c : activeCells) {
                if (c == null || c.worldId() == null) continue;
                CellKey key = new CellKey(c.worldId(), c.sx(), c.sz());
                touched.add(key);
                // Counters are removed as sections are read, so an active section that no probe
                // matched publishes a population of 0.
                AtomicInteger cnt = rotationCounts.remove(key);
                int pop = cnt != null ? cnt.get() : 0;
                CellSample prev = publishedSamples.get(key);
                // Replaces the sample: the population becomes the rotation count, and a breach
                // survives only when the previous sample is under 2 seconds old.
                publishedSamples.put(key, new CellSample(
                        pop,
                        prev != null
                                && (nowNanos - prev.sampledAtNanos()) < ROUND_INTERVAL_NANOS
                                && prev.breached(),
                        prev != null ? prev.maxGapNanos() : 0L,
                        prev != null ? prev.overrunsInWindow() : 0,
                        nowNanos,
                        false));
            }
        }

        // Publish counted cells that are no longer in the active cell list.
        for (Map.Entry<CellKey, AtomicInteger> e : rotationCounts.entrySet()) {
            // Sections counted by probes but missing from the active list still get published;
            // here a previous breach is carried regardless of age.
            CellKey key = e.getKey();
            if (touched.contains(key)) continue;
            int pop = e.getValue().get();
            CellSample prev = publishedSamples.get(key);
            publishedSamples.put(key, new CellSample(
                    pop,
                    prev != null && prev.breached(),
                    prev != null ? prev.maxGapNanos() : 0L,
                    prev != null ? prev.overrunsInWindow() : 0,
                    nowNanos,
                    false));
        }
        // Resets counts so that the next rotation starts from zero.
        rotationCounts.clear();
    }

    private void onProbeRetired(ActivePlayerProbe probe) {
        // Drop the whole probe.
        activeProbes.remove(probe.playerId, probe);
        probe.cancelAndClear();
        if (activeProbes.isEmpty() && rotationCursor == 0 && rotationCompletionPending.compareAndSet(true, false)) {
            completeRotationAndPublish(clock.getAsLong(), activeCellsSupplier.get());
        }
    }

    public int sampledPopulation(UUID worldId, int cx, int cz) {
        CellSample sample = sampleForCell(worldId, cx, cz);
        // Gives -1 for a section with no sample or a stale one, so callers can tell it apart from
        // a real 0.
        return (sample == null || sample.stale()) ? -1 : sample.population();
    }

    public boolean isCellBreached(UUID worldId, int cx, int cz) {
        CellSample sample = sampleForCell(worldId, cx, cz);
        return sample != null && !sample.stale() && sample.breached();
    }

    public CellSample sampleForCell(UUID worldId, int cx, int cz) {
        if (worldId == null) {
            return null;
        }
        CellKey key = new CellKey(worldId, cx >> CELL_SHIFT, cz >> CELL_SHIFT);
        CellSample sample = publishedSamples.get(key);
        if (sample == null) {
            return null;
        }
        long now = clock.getAsLong();
        // With 130 players (3 expected rounds), the threshold is 2 * 3 * 2 s = 12 s.
        long staleThreshold = 2L
                * Math.max(1, expectedRoundsInRotation)
                * ROUND_INTERVAL_NANOS;
        // A sample stamped later than now, as after a clock step back, is never treated as stale.
        if (now >= sample.sampledAtNanos()
                && (now - sample.sampledAtNanos()) > staleThreshold) {
            // Returns a stale copy with the breach cleared; the stored sample is left as it is.
            return new CellSample(
                    sample.population(),
                    false,
                    sample.maxGapNanos(),
                    sample.overrunsInWindow(),
                    sample.sampledAtNanos(),
                    true);
        }
        return sample;
    }

    public int activeProbeCount() {
        return activeProbes.size();
    }

    public long overrunsTotal() {
        return overrunsTotal.get();
    }

    public long breachesTotal() {
        return breachesTotal.get();
    }

    public int expectedRoundsInRotation() {
        return expectedRoundsInRotation;
    }

    public long lastCompletedRotationNanos() {
        return lastCompletedRotationNanos;
    }

    /**
     * Clears probes, counts and samples, but keeps the totals, lastCompletedRotationNanos and
     * expectedRoundsInRotation.
     */
    public void shutdown() {
        cancelAllActiveProbes();
        rotationCounts.clear();
        publishedSamples.clear();
        rotationCursor = 0;
        roundsInCurrentRotation = 0;
    }

    private void cancelAllActiveProbes() {
        // Iterates over a copy of the values so that removing probes does not disturb the loop.
        for (ActivePlayerProbe p : new ArrayList<>(activeProbes.values())) {
            activeProbes.remove(p.playerId, p);
            p.cancelAndClear();
        }
    }
}
