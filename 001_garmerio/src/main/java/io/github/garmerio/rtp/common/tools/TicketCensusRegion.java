package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.Set;

/**
 * One generation region as the ticket census sees it: a world, and the budgets that apply to it.
 */
public interface TicketCensusRegion {
    /** Per-region entry budget. */
    long cacheBudget();

    /** Per-region active-chunk ceiling. */
    long activeChunkCap();

    /** Locations queued in this region. */
    long queuedLocations();

    /** Per-player locations held by this region. */
    long perPlayerLocations();

    /** Chunk tickets reserved by this region. */
    long reservedChunkTickets();

    /** True while this region has a generation in progress. */
    boolean generationInFlight();

    /** The world this region belongs to. */
    RTPWorld<?> world();

    /** Adds the keys of the chunks this region needs kept loaded to {@code out}. */
    void collectKeepAliveChunkKeys(Set<Long> out);
}
