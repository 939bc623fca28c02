/*
 * The native combat tracker, used while no combat-tag plug-in is hooked: when one player hits
 * another, both lose a request they are waiting out.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.bukkit.tools.softdepends.pvp.PvPIntegrations;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class OnPlayerCombatTag implements Listener {
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (PvPIntegrations.hooked() != null) return;
        if (!(event.getEntity() instanceof Player victim) || !(event.getDamager() instanceof Player attacker)) return;
        OnPlayerMove.cancelIfWaiting(victim, "in combat");
        OnPlayerMove.cancelIfWaiting(attacker, "in combat");
    }
}
