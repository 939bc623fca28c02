/*
 * A player who moves to another block while waiting out the delay of a teleport request loses the
 * request (cancelled; the player is told). waiting tells whether a player is in that delay: a
 * request in progress, not yet landed, whose delay has not run out; LANDING holds the players
 * whose landing teleport has started (OnPlayerTeleport) until their request ends. cancelIfWaiting
 * is shared by the listeners that end a waiting request (change of world, another teleport,
 * combat).
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.bukkit.effects.BukkitEffectsHandler;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class OnPlayerMove implements Listener {
    static final Set<UUID> LANDING = ConcurrentHashMap.newKeySet();

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.hasChangedBlock()) cancelIfWaiting(event.getPlayer(), "moved");
    }

    static boolean waiting(Player player) {
        TeleportSessions sessions = TeleportSessions.current();
        if (sessions == null || !sessions.processingPlayers.contains(player.getUniqueId())) {
            LANDING.remove(player.getUniqueId());
            return false;
        }
        if (LANDING.contains(player.getUniqueId())) return false;
        TeleportData data = sessions.latestTeleportData.get(player.getUniqueId());
        return data != null && !data.completed && data.delay > 0 && System.currentTimeMillis() < data.time + data.delay;
    }

    /** Cancels the player's request when it is still in its delay; true when it was. */
    static boolean cancelIfWaiting(Player player, String why) {
        if (!waiting(player)) return false;
        RTP.log(Level.FINE, "[RTP] teleport of " + player.getName() + " cancelled: " + why);
        RTPAPI.cancel(player.getUniqueId());
        BukkitEffectsHandler.fire(EffectStage.CANCEL, player);
        return true;
    }
}
