/*
 * A player who dies loses a teleport request in progress, and the death effect groups run on them
 * (the player counts as held by the death effect meanwhile).
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.bukkit.effects.BukkitEffectsHandler;
import io.github.garmerio.rtp.common.tasks.teleport.DeathTeleports;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class OnPlayerDeath implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        UUID id = event.getEntity().getUniqueId();
        RTPAPI.cancel(id);
        DeathTeleports.effectInFlight().add(id);
        try {
            BukkitEffectsHandler.fire(EffectStage.DEATH, event.getEntity());
        } finally {
            DeathTeleports.effectInFlight().remove(id);
        }
    }
}
