/*
 * A player held for a teleport on death (DeathTeleports.pending) is teleported into that region a
 * tick after respawning.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.rtp.common.tasks.teleport.DeathTeleports;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

public final class OnPlayerRespawn implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        String region = DeathTeleports.pending().remove(id);
        RTPPlayer player = region == null ? null : RTPRuntime.serverAccessor().getPlayer(id);
        if (player == null) return;
        RTPRuntime.scheduler().runTaskForPlayer(player, new RTPRunnable() {
            @Override
            public void run() {
                RTPAPI.teleport(id, RtpTarget.region(region));
            }
        }, 1L);
    }
}
