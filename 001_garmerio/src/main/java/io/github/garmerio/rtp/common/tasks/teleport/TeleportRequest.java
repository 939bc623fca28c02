/*
 * A player's teleport request from start to end. start refuses a request when the core is not
 * started, the player is unknown or offline, no region matches, the player already has one in
 * progress (alreadyTeleporting), its cooldown has not run out (cooldown, with the time left), or
 * it cannot pay the region's price (notEnoughMoney); otherwise it records the request
 * (TeleportSessions, tracked as "TeleportData-<uuid>"), tells the player about the delay and hands
 * it to the region. finish ends it exactly once: the lock is released, the record completed and
 * untracked, the outcome counted, and on success the landing time stored, the price withdrawn and
 * the player told (teleportSuccess, teleportFailed or teleportCancelled); the landing's lasting
 * effects (shared time, usage, heat map, database) go through SyntheticSideEffects, which keeps
 * mock players out of them and logs their landings for BIT instead. Without a time in the session,
 * the last stored teleport (the region location store) starts the cooldown. The cooldown and delay
 * are the sender's (SenderTimings: permissions first, then config.yml). Players registered as
 * mocks are found before the server is asked.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.configuration.enums.PlayerMessages;
import io.github.garmerio.rtp.api.economy.RTPEconomy;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.selection.GenerationContext;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.SenderTimings;
import io.github.garmerio.rtp.common.economy.EconomyHop;
import io.github.garmerio.rtp.common.mock.MockPlayerRegistry;
import io.github.garmerio.rtp.common.mock.SyntheticSideEffects;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.model.FailTypes;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.selection.region.RtpOutcomeStats;
import io.github.garmerio.rtp.common.tools.MemoryTracker;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public final class TeleportRequest {
    /** Requests started and not yet finished, by player. */
    private static final Map<UUID, GenerationContext> IN_FLIGHT = new ConcurrentHashMap<>();

    private TeleportRequest() {
    }

    /** The player: a registered mock, else the server's online player; null when neither. */
    public static RTPPlayer player(UUID playerId) {
        RTPPlayer mock = MockPlayerRegistry.get(playerId);
        if (mock != null) return mock;
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        return accessor == null ? null : accessor.getPlayer(playerId);
    }

    private static CompletableFuture<RTPResult> refused(FailTypes cause) {
        RtpOutcomeStats.GLOBAL.recordFailure(cause);
        return CompletableFuture.completedFuture(RTPResult.failure(cause.name(), 0));
    }

    public static CompletableFuture<RTPResult> start(UUID playerId, RtpTarget target) {
        TeleportSessions sessions = TeleportSessions.current();
        SelectionAPI selection = ActiveSelection.get();
        if (sessions == null || selection == null) return refused(FailTypes.NOT_LOADED);
        RTPPlayer player = player(playerId);
        if (player == null || !player.isOnline()) return refused(FailTypes.OFFLINE);
        Region region = target == null || target.region() == null ? selection.getRegion(player) : selection.getRegion(target.region());
        if (region == null) return refused(FailTypes.NO_REGION);
        if (region.getWorld() == null) return refused(FailTypes.NO_WORLD);

        if (!sessions.processingPlayers.add(playerId)) {
            TeleportMessages.send(player, PlayerMessages.alreadyTeleporting);
            return refused(FailTypes.BUSY);
        }
        long now = System.currentTimeMillis();
        long cooldown = SenderTimings.cooldownMillis(player);
        long last = Math.max(sessions.lastTeleportTime(playerId), RTP.sharedLastTeleportTime.getOrDefault(playerId, 0L));
        TeleportData stored = last > 0 || MockPlayerRegistry.isMock(playerId) ? null : Region.storedTeleport(playerId);
        if (stored != null && stored.completed && stored.selectedLocation != null) last = stored.time;
        if (cooldown > 0 && now - last < cooldown) {
            sessions.processingPlayers.remove(playerId);
            TeleportMessages.send(player, PlayerMessages.cooldown, "cooldown", seconds(cooldown - (now - last)));
            return refused(FailTypes.COOLDOWN);
        }
        double price = region.getSettings().price();
        RTPEconomy economy = RTPRuntime.economy();
        if (price > 0 && economy != null) {
            double balance = economy.getBalance(playerId);
            if (balance < price) {
                sessions.processingPlayers.remove(playerId);
                TeleportMessages.send(player, PlayerMessages.notEnoughMoney, "price", price, "balance", balance);
                return refused(FailTypes.PRICE);
            }
        }

        TeleportData data = new TeleportData(playerId);
        data.time = now;
        data.cooldown = cooldown;
        data.delay = SenderTimings.delayMillis(player);
        data.cost = economy == null ? 0 : price;
        data.originalLocation = player.getLocation();
        data.targetRegion = region;
        TeleportData prior = sessions.latestTeleportData.put(playerId, data);
        if (prior != null) sessions.priorTeleportData.put(playerId, prior);
        MemoryTracker.track(label(playerId), data);
        GenerationContext context = new GenerationContext(playerId, region.name, System.nanoTime(), new CompletableFuture<>());
        IN_FLIGHT.put(playerId, context);
        if (data.delay > 0) TeleportMessages.send(player, PlayerMessages.teleportDelay, "delay", seconds(data.delay));
        try {
            region.teleport(data, context);
        } catch (RuntimeException e) {
            RTPRuntime.log(Level.WARNING, "[RTP] teleport of " + playerId + " could not start", e);
            finish(playerId, RTPResult.failure(FailTypes.NOT_LOADED.name(), data.attempts));
        }
        return context.result();
    }

    private static String label(UUID playerId) {
        return "TeleportData-" + playerId;
    }

    private static String seconds(long millis) {
        return Long.toString((millis + 999) / 1000);
    }

    /** Whether the player has a request that has not ended. */
    public static boolean inFlight(UUID playerId) {
        return IN_FLIGHT.containsKey(playerId);
    }

    /** Ends the player's request with {@code result}; false when it had already ended. */
    public static boolean finish(UUID playerId, RTPResult result) {
        GenerationContext context = IN_FLIGHT.remove(playerId);
        if (context == null) return false;
        TeleportSessions sessions = TeleportSessions.current();
        TeleportData data = sessions == null ? null : sessions.latestTeleportData.get(playerId);
        long now = System.currentTimeMillis();
        if (data != null) {
            data.completed = true;
            data.nextTask = null;
            data.processingTime = now - data.time;
            MemoryTracker.untrack(label(playerId), data);
        }
        if (sessions != null) {
            sessions.processingPlayers.remove(playerId);
            sessions.queuedPlayers.remove(playerId);
        }
        RTPPlayer player = player(playerId);
        if (result.isSuccess()) {
            RtpOutcomeStats.GLOBAL.recordSuccess();
            RTPLocation at = result.location();
            if (sessions != null) {
                sessions.regionTeleportTimes.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>()).put(context.region(), now);
            }
            landed(playerId, context.region(), at, data, now);
            RTPEconomy economy = RTPRuntime.economy();
            if (data != null && data.cost > 0 && economy != null) EconomyHop.run(() -> economy.withdraw(playerId, data.cost));
            TeleportMessages.send(player, PlayerMessages.teleportSuccess, "x", at.x(), "y", at.y(), "z", at.z(),
                    "world", at.world() == null ? "" : at.world().name());
        } else {
            FailTypes cause = FailTypes.valueOf(result.failure());
            RtpOutcomeStats.GLOBAL.recordFailure(cause);
            TeleportMessages.send(player, cause == FailTypes.CANCELLED ? PlayerMessages.teleportCancelled : PlayerMessages.teleportFailed);
        }
        context.result().complete(result);
        return true;
    }

    /** The side effects of a landing that outlive the teleport; synthetic players only reach the BIT log. */
    private static void landed(UUID playerId, String region, RTPLocation at, TeleportData data, long now) {
        TeleportSessions sessions = TeleportSessions.current();
        long uses = sessions == null ? 1 : sessions.usageCaps.record(playerId);
        SyntheticSideEffects.recordSharedLastTeleport(playerId, now);
        SyntheticSideEffects.recordLimitUse(playerId, uses, 0L, now);
        SyntheticSideEffects.recordLanding(playerId, region, at, data);
        if (data != null) SyntheticSideEffects.persistTeleportData(playerId, data);
    }
}
