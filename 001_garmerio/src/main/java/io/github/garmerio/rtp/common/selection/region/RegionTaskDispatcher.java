/*
 * Declares the hand-off a Region uses to get scanning and teleporting done by the platform: it
 * asks for a scan to resume, for a reserved location's chunks to be loaded and a player teleported
 * there, for a pending teleport to be cancelled, and for the view distance that teleport tickets
 * use. The NONE constant stands in until a real dispatcher is installed.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.api.selection.GenerationContext;
import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.common.playerData.TeleportData;

import java.util.UUID;

/**
 * Seam through which a {@link Region} hands scan and teleport work off to the platform.
 */
public interface RegionTaskDispatcher {

    /**
     * Schedule a scan task for the given region.
     */
    void resumeScan(Region region);

    /**
     * Dispatch chunk preload and teleport for the given reservation.
     */
    void dispatchTeleport(TeleportData data,
                          GenerationContext ctx,
                          Region region,
                          RTPCoords coords,
                          ChunkReservation reservation);

    /**
     * Cancel a pending teleport.
     */
    void cancelTeleport(UUID playerId, TeleportData data, boolean cancelNow);

    /**
     * Returns the teleport-ticket view distance in chunks.
     */
    int teleportViewDistance();

    /** Placeholder dispatcher used until the core installs a real one; teleport calls fail. */
    RegionTaskDispatcher NONE = new RegionTaskDispatcher() {
        // Scan requests are dropped without error, so regions can ask for scans before startup
        // without failing.
        @Override public void resumeScan(Region region) {}
        @Override public void dispatchTeleport(TeleportData data, GenerationContext ctx, Region region, RTPCoords coords, ChunkReservation reservation) {
            // Teleport dispatch fails loudly here, so a teleport is never silently lost.
            throw new IllegalStateException("no RegionTaskDispatcher installed; RTP core not initialised");
        }
        @Override public void cancelTeleport(UUID playerId, TeleportData data, boolean cancelNow) {
            throw new IllegalStateException("no RegionTaskDispatcher installed; RTP core not initialised");
        }
        // Zero means no extra ticket radius while nothing is installed.
        @Override public int teleportViewDistance() { return 0; }
    };
}
