/*
 * Quits: the player's teleport request in progress ends (the core's lifecycle handling cancels it)
 * and what the plug-in held for the player goes: a pending death teleport and invulnerability.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.playerData.TeleportSessions;
import io.github.garmerio.rtp.common.tasks.teleport.DeathTeleports;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class OnPlayerQuit implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        RTP.log(Level.FINE, "[RTP] OnPlayerQuit " + event.getPlayer().getName());
        DeathTeleports.pending().remove(id);
        TeleportSessions sessions = TeleportSessions.current();
        if (sessions != null) sessions.invulnerablePlayers.remove(id);
    }
}
