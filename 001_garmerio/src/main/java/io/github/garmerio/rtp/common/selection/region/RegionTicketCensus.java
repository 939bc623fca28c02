/*
 * Reports how many chunk tickets and cached locations one Region holds, for a census that works
 * through the TicketCensusRegion interface. Sizes come from the region's kept, unkept and backlog
 * buffers and its per-player queues. Ticket counts and keep-alive chunk keys come from the
 * reservations and coordinates of kept and per-player entries. The keep-alive set also includes
 * the selected chunk of each unfinished teleport aimed at this region. allRegions builds one
 * adapter for every permanent and temporary region in the active selection.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.tools.TicketCensusRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

/**
 * {@link TicketCensusRegion} adapter for an RTP {@link Region}, backed by the region's
 * location buffers, per-player queues, and the latest teleport data.
 */
public final class RegionTicketCensus implements TicketCensusRegion {

    private final Region region;

    public RegionTicketCensus(Region region) {
        this.region = Objects.requireNonNull(region, "region");
    }

    /** Wraps every permanent and temporary region in the active selection. */
    public static List<TicketCensusRegion> allRegions() {
        List<TicketCensusRegion> out = new ArrayList<>();
        // With no active selection there are no regions, so the list comes back empty.
        if (ActiveSelection.get() == null) return out;
        for (Region r : ActiveSelection.get().permRegionLookup.values()) out.add(new RegionTicketCensus(r));
        for (Region r : ActiveSelection.get().tempRegions.values()) out.add(new RegionTicketCensus(r));
        return out;
    }

    @Override
    public long cacheBudget() {
        // Sum of the configured cache, active chunk and backlog caps
        RegionSettings settings = region.getSettings();
        // The budget is the sum of the three caps, so cacheCap 100, activeChunkCap 20 and
        // backlogCacheCap 50 give a budget of 170.
        return settings.cacheCap()
                + settings.activeChunkCap()
                + settings.backlogCacheCap();
    }

    @Override
    public long activeChunkCap() {
        return region.getSettings().activeChunkCap();
    }

    @Override
    public long queuedLocations() {
        io.github.garmerio.rtp.common.selection.region.RegionQueueManager queues = region.queueManager;
        // The cast makes the addition use long arithmetic, so two large int sizes cannot wrap.
        long total = (long) queues.keptLocations.size() + queues.unkeptLocations.size();
        // The backlog buffer may be null, and then it adds nothing to the total.
        if (queues.backlogLocations != null) total += queues.backlogLocations.size();
        return total;
    }

    @Override
    public long perPlayerLocations() {
        long total = 0;
        for (Queue<RTPLocation> queue : region.queueManager.getPerPlayerQueues()) {
            total += queue.size();
        }
        return total;
    }

    @Override
    public long reservedChunkTickets() {
        long tickets = 0;

        // Count tickets held by kept locations and per-player queue entries.
        LockFreeLocationBuffer kept = region.queueManager.keptLocations;
        // The size is read once and entries are then fetched by index, so a slot may come back
        // null; reservedChunks returns zero for it.
        int keptSize = kept.size();
        for (int i = 0; i < keptSize; i++) {
            tickets += reservedChunks(kept.get(i));
        }
        for (Queue<RTPLocation> queue : region.queueManager.getPerPlayerQueues()) {
            for (RTPLocation loc : queue) {
                tickets += reservedChunks(loc);
            }
        }

        return tickets;
    }

    /**
     * Returns zero when the location, its reservation or the reservation's chunk set is missing;
     * otherwise it returns the number of chunks in that set.
     */
    private static long reservedChunks(RTPLocation loc) {
        if (loc == null) return 0;
        ChunkReservation reservation = loc.reservation();
        if (reservation == null || reservation.getChunkSet() == null) return 0;
        return reservation.getChunkSet().chunks().size();
    }

    @Override
    public boolean generationInFlight() {
        // Generation counts as in flight while either counter is above zero, whether a calculation
        // is running or a kept promotion is still pending.
        return region.inFlightCalculations.get() > 0 || region.pendingKeptPromotions.get() > 0;
    }

    @Override
    public RTPWorld<?> world() {
        return region.getWorld();
    }

    @Override
    public void collectKeepAliveChunkKeys(Set<Long> out) {
        // Chunks of kept locations.
        LockFreeLocationBuffer kept = region.queueManager.keptLocations;
        // The same indexed walk as in reservedChunks, which skips null slots and entries with no
        // coordinates.
        int keptSize = kept.size();
        for (int i = 0; i < keptSize; i++) {
            RTPLocation loc = kept.get(i);
            if (loc != null && loc.coords() != null) out.add(loc.coords().getChunkKey());
        }
        // Chunks of per-player queue entries.
        for (Queue<RTPLocation> queue : region.queueManager.getPerPlayerQueues()) {
            for (RTPLocation loc : queue) {
                if (loc != null && loc.coords() != null) out.add(loc.coords().getChunkKey());
            }
        }
        // Selected chunks of uncompleted teleports targeting this region.
        TeleportSessions sessions = TeleportSessions.current();
        // With no teleport sessions, only the queued locations' chunks are kept alive.
        if (sessions == null) return;
        Collection<TeleportData> pipelines = sessions.latestTeleportData.values();
        for (TeleportData data : pipelines) {
            // Completed teleports and teleports with no chosen coordinates hold no chunk here.
            if (data == null || data.selectedCoords == null || data.completed) continue;
            // Regions are compared by identity, so only teleports aimed at this very Region object
            // count.
            if (data.targetRegion != region) continue;
            out.add(data.selectedCoords.getChunkKey());
        }
    }
}
