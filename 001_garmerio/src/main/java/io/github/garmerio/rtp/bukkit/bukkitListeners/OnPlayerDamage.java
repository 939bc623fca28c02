/*
 * Players the core marks invulnerable (briefly, after landing) take no damage.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.common.playerData.TeleportSessions;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class OnPlayerDamage implements Listener {
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        TeleportSessions sessions = TeleportSessions.current();
        if (sessions != null && event.getEntity() instanceof Player p && sessions.invulnerablePlayers.contains(p.getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
