/*
 * Frees processing locks that nothing claims, confirming each one over two calls through a static
 * suspect set. A caller passes the sets of live pipelines and in-flight data to sweep. It prunes
 * the suspects to players still locked, then tests each lock through unownedTwice. That method
 * checks liveData first and then isHeld, which checks pipelines, the session queue and
 * death-teleport holds before heldByNetwork. Suspects persist between calls, so sweep has to run
 * repeatedly for any lock to be freed, and reset wipes that memory. The core's pacing timer calls
 * the no-argument sweep, which takes both sets from the running sessions.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.common.network.LobbyDispatchRetryQueue;
import io.github.garmerio.rtp.common.network.NetworkModeBootstrap;
import io.github.garmerio.rtp.common.network.NetworkStatusCache;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tasks.teleport.DeathTeleports;
import io.github.garmerio.rtp.common.tasks.teleport.TeleportPipelineTask;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Periodic recovery sweep for the {@link TeleportSessions} processing lock.
 *
 * <p>Its only action is removing an entry from {@code TeleportSessions.processingPlayers} whose
 * player is unowned. It never touches the queue, enrolment, pending or start path.
 *
 * <p>Unowned = no queue / live pipeline / death hold / network enrolment claims the player
 * ({@link #isHeld}). It also has to be unowned across <b>two</b> consecutive sweeps
 * (seen-twice) before it is released — see {@link #sweep(Set, Set)}. Without this, a player
 * briefly between phases would be misread as a leak and their lock removed.
 */
public final class ProcessingLockSweeper {

    /**
     * Players that were unowned on the PREVIOUS sweep. A lock is only released if its player is also
     * unowned NOW (two consecutive idle intervals), so a moment the player spends idle between
     * phases does not trigger a premature release. A genuine stuck lock stays unowned across sweeps
     * and is released one interval later.
     */
    private static final Set<UUID> suspects = ConcurrentHashMap.newKeySet();

    /**
     * Only static members; no instance is ever created.
     */
    private ProcessingLockSweeper() {}

    /**
     * Release, across two consecutive unowned sweeps, every processing-locked player that nothing
     * claims.
     *
     * @param livePipelines player UUIDs with a live (not-yet-finished) teleport pipeline
     * @param liveData      player UUIDs with in-flight TeleportData still awaiting its settlement
     * @return number of locks released on this pass
     */
    static int sweep(Set<UUID> livePipelines, Set<UUID> liveData) {
        TeleportSessions sessions = TeleportSessions.current();
        // With no session there is nothing to release, and suspects are left unchanged for the
        // next pass.
        if (sessions == null) return 0;
        Set<UUID> locks = sessions.processingPlayers;
        // Forgets sightings of players whose lock has since gone, so a player who is locked again
        // must be seen unowned twice afresh.
        suspects.retainAll(locks);
        int released = 0;
        for (UUID id : locks) {
            // remove runs only after unownedTwice says true. A false return from remove means the
            // lock is already gone, so there is no count and no log. Example: a player is unowned
            // on pass 1 and becomes a suspect, then is unowned on pass 2, so the lock is removed
            // and released becomes 1.
            if (unownedTwice(id, livePipelines, liveData) && locks.remove(id)) {
                released++;
                RTPRuntime.log(java.util.logging.Level.WARNING,
                        "[RTP] released stale teleport lock for player " + id
                                + " (no queue, pipeline, death hold or network enrolment owned it across two sweeps); the player can /sessions again (S-004)");
            }
        }
        return released;
    }

    /**
     * One pass over the running core's sessions: a request not yet ended is in-flight data, and
     * one whose next task is a pipeline task not cancelled is a live pipeline.
     */
    public static int sweep() {
        TeleportSessions sessions = TeleportSessions.current();
        if (sessions == null) return 0;
        Set<UUID> pipelines = new HashSet<>();
        Set<UUID> data = new HashSet<>();
        sessions.latestTeleportData.forEach((id, request) -> {
            if (request.completed) return;
            data.add(id);
            if (request.nextTask instanceof TeleportPipelineTask task && !task.isCancelled()) pipelines.add(id);
        });
        return sweep(pipelines, data);
    }

    /** {@code true} iff {@code id} is unowned on BOTH this pass and the previous one. */
    private static boolean unownedTwice(UUID id, Set<UUID> livePipelines, Set<UUID> liveData) {
        // liveData is checked before isHeld, so the death-hold and network lookups are skipped
        // when in-flight data already proves ownership.
        if (liveData.contains(id) || isHeld(id, livePipelines)) {
            suspects.remove(id); // owned now => not a leak; forget it
            return false;
        }
        // unowned now: only a leak if it was unowned on the previous pass too.
        if (suspects.add(id)) return false; // first sighting: record, do not release yet
        // Clearing the entry means any later lock for this player starts a new two-pass count.
        suspects.remove(id);
        return true;
    }

    /**
     * Does anything claim {@code id}'s teleport effort? True if ANY ownership source says yes:
     * a live local pipeline, a queue entry, an in-flight or pending death-teleport hold, or the
     * network status cache / lobby retry queue (see {@link #heldByNetwork}).
     */
    static boolean isHeld(UUID id, Set<UUID> livePipelines) {
        // A null id counts as claimed by nothing.
        if (id == null) return false;
        if (livePipelines.contains(id)) return true;
        TeleportSessions sessions = TeleportSessions.current();
        if (sessions != null && sessions.queuedPlayers.contains(id)) return true;
        // A death hold counts whether its effect is running now or still pending.
        if (DeathTeleports.effectInFlight().contains(id) || DeathTeleports.pending().containsKey(id)) return true;
        return heldByNetwork(id);
    }

    /**
     * Is {@code id} still held by the network path? True when the {@link NetworkStatusCache} names
     * them with a non-terminal status, or when the {@link LobbyDispatchRetryQueue} holds them.
     *
     * <p>False when no {@link NetworkModeBootstrap} is live. Any runtime failure while reading the
     * cache or retry queue counts as held, so a player is never released on data that could not be
     * read.
     */
    private static boolean heldByNetwork(UUID id) {
        NetworkModeBootstrap live = NetworkModeBootstrap.LIVE;
        // Without live network mode, the network path can hold no one.
        if (live == null) return false;
        try {
            NetworkStatusCache cache = live.statusCache();
            // An empty lookup or a terminal status falls through to the retry-queue check.
            if (cache != null
                    && cache.get(id).map(NetworkStatusCache.QueueStatus::nonTerminal).orElse(false)) {
                return true;
            }
            LobbyDispatchRetryQueue retry = live.lobbyRetryQueue();
            return retry != null && retry.holds(id);
        } catch (RuntimeException unreadable) {
            return true; // can't prove it unowned => don't release
        }
    }

    /** Drops the seen-twice memory. */
    static void reset() {
        // After this, every unowned lock needs two more sweeps before it is released.
        suspects.clear();
    }
}
