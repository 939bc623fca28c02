/*
 * Static entry point of the API: the current server accessor (kept in step by RTPRuntime), the id
 * that stands for the console as a caller, and the hooks a platform binds. Binding an economy hands
 * it to RTPRuntime, so RTPRuntime.economy() returns what was bound. teleport starts a player's
 * random teleport into a target region (see TeleportRequest for the checks); cancel ends the
 * player's request in progress through the installed region task dispatcher.
 */
package io.github.garmerio.rtp.api;

import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.economy.RTPEconomy;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tasks.teleport.TeleportRequest;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Static API entry point. */
@PublicApi
public final class RTPAPI {
    /** Current server accessor; RTPRuntime.setServerAccessor writes it. */
    public static volatile RTPServerAccessor serverAccessor;

    /** Caller id used for the console (and other non-player senders). */
    public static volatile UUID serverId = new UUID(0L, 0L);

    private static final Hooks HOOKS = new Hooks();

    private RTPAPI() {
    }

    public static Hooks hooks() {
        return HOOKS;
    }

    /** Teleports the player into the target's region (the player's own region for a null name). */
    public static CompletableFuture<RTPResult> teleport(UUID playerId, RtpTarget target) {
        return TeleportRequest.start(playerId, target);
    }

    /** Cancels the player's teleport in progress; nothing when there is none. */
    public static void cancel(UUID playerId) {
        if (!TeleportRequest.inFlight(playerId)) return;
        TeleportSessions sessions = TeleportSessions.current();
        Region.taskDispatcher().cancelTeleport(playerId,
                sessions == null ? null : sessions.latestTeleportData.get(playerId), true);
    }

    /** The hook points a platform binds its integrations to. */
    public static final class Hooks {
        private final Hook<RTPEconomy> economy = new Hook<>(RTPRuntime::setEconomy);

        private Hooks() {
        }

        public Hook<RTPEconomy> economy() {
            return economy;
        }
    }

    /** One hook point; bind replaces what was bound before (null unbinds). */
    public static final class Hook<T> {
        private final Consumer<T> sink;

        private Hook(Consumer<T> sink) {
            this.sink = sink;
        }

        public void bind(T value) {
            sink.accept(value);
        }
    }
}
