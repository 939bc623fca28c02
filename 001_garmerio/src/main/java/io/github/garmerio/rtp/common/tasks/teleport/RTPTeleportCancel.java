/*
 * Ends a player's teleport request as cancelled (moved, quit, cancelled by a command): the lock and
 * queue place are given back and the player is told. A request that already ended is left alone.
 */
package io.github.garmerio.rtp.common.tasks.teleport;

import io.github.garmerio.rtp.api.RTPResult;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.selection.model.FailTypes;

import java.util.UUID;

public final class RTPTeleportCancel implements Runnable {
    private final UUID playerId;

    public RTPTeleportCancel(UUID playerId) {
        this.playerId = playerId;
    }

    @Override
    public void run() {
        TeleportSessions sessions = TeleportSessions.current();
        TeleportData data = sessions == null ? null : sessions.latestTeleportData.get(playerId);
        if (!TeleportRequest.finish(playerId, RTPResult.failure(FailTypes.CANCELLED.name(), data == null ? 0 : data.attempts))
                && sessions != null) {
            sessions.queuedPlayers.remove(playerId);
        }
    }
}
