/*
 * One spot tried for one request, carried through its phases on the threads that own them:
 * LOAD (any thread) loads the reserved chunks and the spot's chunk; ADJUST (the chunk's thread)
 * has the region's vertical adjustor find a safe height in the column and, when the region sets a
 * maxHillAngle, judge the hill around it; TELEPORT (the player's thread, after what is left of the
 * request's delay) moves the player. A spot without a safe height, on too steep a hill or whose
 * chunk does not load is counted and let go, and the region picks another until
 * the region's maxAttempts are used up. A request without a player (a landing the region
 * prepares to keep) ends after ADJUST with its chunks still reserved. A cancelled task run again
 * only gives its chunks back; the request itself is ended by RTPTeleportCancel. The time a spot's
 * chunk took to load goes to the region's immediate-load governor as a native load. A landed player
 * is invulnerable (TeleportSessions) for INVULNERABLE_TICKS.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.selection.GenerationContext;
import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.bit.PipelineCbitCounters;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.configuration.enums.SafetyKeys;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.model.FailTypes;
import io.github.garmerio.rtp.common.selection.region.ImmediateLoadGovernor;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.selection.region.ReservedChunks;
import io.github.garmerio.rtp.common.selection.region.RtpOutcomeStats;
import io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors.AbstractVerticalAdjustor;
import io.github.garmerio.rtp.common.tasks.ChunkUnloadProcessor;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class TeleportPipelineTask extends RTPRunnable {
    /** Seconds a chunk may take to load before the spot is given up. */
    static final long LOAD_TIMEOUT_SECONDS = 30;
    /** Ticks a landed player takes no damage. */
    static final long INVULNERABLE_TICKS = 60;

    public enum Phase { LOAD, ADJUST, TELEPORT }

    /** Settings the pipeline reads often, refreshed when the configuration is (re)loaded. */
    public static final class ConfigCache {
        /** Chunks reserved around a prepared landing (0 = its own chunk only). */
        public static volatile long viewDistanceSelect;
        /** Chunks held around a landing a player is teleported to. */
        public static volatile long viewDistanceTeleport;
        /** Reloads of a spot's chunk found unloaded at the check (safety.yml). */
        public static volatile int staleChunkRetryLimit = 2;

        private ConfigCache() {
        }

        public static void refresh() {
            Configs configs = ActiveConfigs.get();
            ConfigParser<PerformanceKeys> performance = configs == null ? null : configs.getParser(PerformanceKeys.class);
            long select = performance == null ? 0 : performance.getNumber(PerformanceKeys.viewDistanceSelect, 0).longValue();
            viewDistanceSelect = Math.clamp(select, 0, 32);
            viewDistanceTeleport = viewDistanceSelect;
            ConfigParser<SafetyKeys> safety = configs == null ? null : configs.getParser(SafetyKeys.class);
            staleChunkRetryLimit = safety == null ? 2 : Math.max(0, safety.getNumber(SafetyKeys.staleChunkRetryLimit, 2).intValue());
        }
    }

    private final GenerationContext context;
    private final Region region;
    private final RTPCoords coords;
    private final ChunkReservation reservation;
    private final TeleportData data;
    private volatile Phase phase = Phase.LOAD;
    private volatile RTPChunk<?> chunk;
    private volatile RTPLocation landing;
    private int staleReloads;
    /** The hill-angle verdict on the spot once judged (null before). */
    private volatile Boolean tooSteep;

    public TeleportPipelineTask(GenerationContext context, Region region, RTPCoords coords, ChunkReservation reservation) {
        this.context = context;
        this.region = region;
        this.coords = coords;
        this.reservation = reservation;
        TeleportSessions sessions = TeleportSessions.current();
        this.data = context.playerId() == null ? region.preparingData(context)
                : sessions == null ? null : sessions.latestTeleportData.get(context.playerId());
    }

    @Override
    protected String sparkFrameName() {
        return "rtp_pipeline_" + phase.name().toLowerCase(java.util.Locale.ROOT);
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    public RTPCoords coords() {
        return coords;
    }

    public Region region() {
        return region;
    }

    @Override
    public void run() {
        if (isCancelled() || data == null) {
            release();
            return;
        }
        try {
            switch (phase) {
                case LOAD -> load();
                case ADJUST -> adjust();
                case TELEPORT -> teleport();
            }
        } catch (RuntimeException e) {
            RTPRuntime.log(Level.WARNING, "[RTP] teleport pipeline " + phase + " failed in region " + region.name, e);
            release();
            end(RTPResult.failure((phase == Phase.TELEPORT ? FailTypes.TELEPORT : FailTypes.CHUNK_LOAD).name(), data.attempts));
        }
    }

    private void release() {
        if (reservation != null) reservation.close();
    }

    private void load() {
        RTPWorld<?> world = region.getWorld();
        if (world == null) {
            release();
            noWorld(data, context, region);
            return;
        }
        if (reservation instanceof ReservedChunks reserved) reserved.load();
        long asked = System.nanoTime();
        world.getOrLoadChunk(coords.x() >> 4, coords.z() >> 4)
                .orTimeout(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((loaded, error) -> {
                    if (isCancelled()) {
                        release();
                    } else if (loaded == null) {
                        rejected(FailTypes.CHUNK_LOAD, null);
                    } else {
                        ImmediateLoadGovernor.of(region.name).recordNativeLoad((System.nanoTime() - asked) / 1e6, 0);
                        chunk = loaded;
                        phase = Phase.ADJUST;
                        RTPRuntime.scheduler().runTask(world, coords.x() >> 4, coords.z() >> 4, this);
                    }
                });
    }

    private void adjust() {
        if (!chunk.isSelfContained() && !chunk.isLoaded()) {
            // the chunk went away between loading and checking: load it again, a few times
            PipelineCbitCounters.recordStaleChunkGuardTripped(region.worldName(), coords.x() >> 4, coords.z() >> 4);
            if (staleReloads++ < ConfigCache.staleChunkRetryLimit) {
                phase = Phase.LOAD;
                RTPRuntime.scheduler().runTaskAsynchronously(this);
            } else {
                rejected(FailTypes.CHUNK_LOAD, null);
            }
            return;
        }
        if (tooSteep == null) PipelineCbitCounters.recordCandidateEvaluated();
        Integer y = region.getVert().adjust(chunk, coords.x() & 15, coords.z() & 15);
        RTPWorld<?> world = chunk.getWorld() != null ? chunk.getWorld() : region.getWorld();
        if (y != null && tooSteep == null && region.getVert() instanceof AbstractVerticalAdjustor<?> vert && vert.maxHillAngle() >= 0) {
            // judge the hill around the spot (neighbouring chunks may have to be read), then check again
            vert.tooSteep(world, chunk, coords.x(), y, coords.z()).whenComplete((steep, error) -> {
                tooSteep = steep == null || steep;
                RTPRuntime.scheduler().runTask(world, coords.x() >> 4, coords.z() >> 4, this);
            });
            return;
        }
        if (y == null || Boolean.TRUE.equals(tooSteep)) {
            rejected(FailTypes.UNSAFE, chunk);
            return;
        }
        RTPLocation at = new RTPLocation(world, coords.x(), y, coords.z());
        at.setReservation(reservation);
        landing = at;
        data.selectedLocation = at;
        if (context.playerId() == null) {
            context.result().complete(RTPResult.success(at, data.attempts));
            return;
        }
        RTPPlayer player = TeleportRequest.player(context.playerId());
        if (player == null) {
            release();
            end(RTPResult.failure(FailTypes.OFFLINE.name(), data.attempts));
            return;
        }
        phase = Phase.TELEPORT;
        long wait = Math.max(0, data.delay - (System.currentTimeMillis() - data.time));
        RTPRuntime.scheduler().runTaskForPlayer(player, this, (wait + 49) / 50);
    }

    private void teleport() {
        RTPPlayer player = TeleportRequest.player(context.playerId());
        if (player == null || !player.isOnline()) {
            release();
            end(RTPResult.failure(FailTypes.OFFLINE.name(), data.attempts));
            return;
        }
        RTPLocation at = landing;
        player.setLocation(at).whenComplete((moved, error) -> {
            release();
            if (isCancelled()) return;
            if (Boolean.TRUE.equals(moved)) protect(context.playerId());
            end(Boolean.TRUE.equals(moved) ? RTPResult.success(at, data.attempts)
                    : RTPResult.failure(FailTypes.TELEPORT.name(), data.attempts));
        });
    }

    /** Keeps the landed player from taking damage for INVULNERABLE_TICKS. */
    private static void protect(UUID playerId) {
        TeleportSessions sessions = TeleportSessions.current();
        if (sessions == null) return;
        sessions.invulnerablePlayers.add(playerId);
        RTPRuntime.scheduler().runTaskLater(() -> sessions.invulnerablePlayers.remove(playerId), INVULNERABLE_TICKS);
    }

    /** The spot is turned down: counted, let go, and another tried while attempts are left. */
    private void rejected(FailTypes cause, RTPChunk<?> loaded) {
        RtpOutcomeStats.GLOBAL.recordFailure(cause);
        release();
        ChunkUnloadProcessor.queue(loaded);
        if (isCancelled()) return;
        if (data.attempts >= region.getSettings().maxAttempts()) {
            end(RTPResult.failure(FailTypes.MAX_ATTEMPTS.name(), data.attempts));
        } else {
            region.startCandidate(data, context);
        }
    }

    private void end(RTPResult result) {
        if (context.playerId() == null) context.result().complete(result);
        else TeleportRequest.finish(context.playerId(), result);
    }

    /** Ends a request whose region has no loaded world. */
    public static void noWorld(TeleportData data, GenerationContext context, Region region) {
        RTPResult result = RTPResult.failure(FailTypes.NO_WORLD.name(), data == null ? 0 : data.attempts);
        if (context.playerId() == null) context.result().complete(result);
        else TeleportRequest.finish(context.playerId(), result);
    }
}
