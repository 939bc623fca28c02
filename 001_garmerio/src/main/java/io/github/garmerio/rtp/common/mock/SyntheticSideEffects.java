/*
 * Gates each side effect that outlives a teleport on whether the UUID is registered in
 * MockPlayerRegistry, so mock players run the flow without touching stored or shared state. The
 * gated effects are the database cache, limit usage, the shared last-teleport time and the landing
 * heatmap. Landings are the one case that is redirected rather than dropped: mock landings go to
 * BitTeleportLog instead of the heatmap.
 */
package io.github.garmerio.rtp.common.mock;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.metrics.LandingHeatmap;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportLimitStore;

import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Mutation surfaces that skip synthetic (BIT mock) players.
 */
public final class SyntheticSideEffects {
    /**
     * A volatile, package-private sink that defaults to RTP.updateSharedLastTeleportTime. Code in
     * this package can swap it, and other threads see the swap.
     */
    static volatile BiConsumer<UUID, Long> sharedTimeSink = RTP::updateSharedLastTeleportTime;

    private SyntheticSideEffects() {
    }

    public static boolean isSynthetic(UUID id) {
        // Synthetic status is only registry membership, so once MockPlayerSession.close
        // unregisters a UUID it is treated as a real player.
        return MockPlayerRegistry.isMock(id);
    }

    /**
     * Whether a (possibly synthetic) player may publish a lifecycle/info event. A null player is
     * audience-wide and always publishes; only a known synthetic player is suppressed.
     */
    public static boolean publishesEvents(RTPPlayer player) {
        return player == null || !isSynthetic(player.uuid());
    }

    /** Memory cache and configured database persistence for TeleportData. */
    public static void persistTeleportData(UUID id, TeleportData d) {
        if (isSynthetic(id)) return;
        DatabaseAccessor<?> db = ActiveDatabase.accessor();
        // With no active database accessor the data is silently not cached.
        if (db != null) db.cacheValue(d);
    }

    /** Teleport limit usage persistence. */
    public static void recordLimitUse(UUID id, long uses, long resetMs, long now) {
        if (isSynthetic(id)) return;
        TeleportLimitStore store = ActiveDatabase.teleportLimitStore();
        // With no limit store, usage is silently not recorded.
        if (store != null) store.recordSuccess(id, uses, resetMs, now);
    }

    /** Shared/global last-teleport timestamp. */
    public static void recordSharedLastTeleport(UUID id, long epochMs) {
        if (isSynthetic(id)) return;
        sharedTimeSink.accept(id, epochMs);
    }

    /** Real landings go to the heatmap; synthetic ones go to the BIT teleport log. */
    public static void recordLanding(UUID id, String region, RTPLocation at, TeleportData d) {
        // A null location records nothing, neither in the heatmap nor in the BIT log.
        if (at == null) return;
        if (!isSynthetic(id)) {
            LandingHeatmap.record(region, at.x(), at.z());
        } else {
            String world = at.world() != null ? at.world().name() : null;
            // When TeleportData is missing, attempts and duration are stored as 0. The completion
            // time is the wall clock at recording time, not a value taken from the teleport.
            BitTeleportLog.append(new MockTeleportRecord(id, world, at.x(), at.y(), at.z(), region,
                    d != null ? d.attempts : 0, d != null ? d.processingTime : 0,
                    System.currentTimeMillis()));
        }
    }
}
