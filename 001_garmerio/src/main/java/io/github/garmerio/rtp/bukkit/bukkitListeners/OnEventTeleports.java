/*
 * Teleports on server events, registered when performance.yml's onEventParsing is on. The region
 * a player belongs to lists its events under "events" in its region file: "join" teleports the
 * player a tick after every join, "firstjoin" after the first one, "respawn" holds a dying player
 * for a teleport into that region once respawned (OnPlayerRespawn).
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.api.RTPAPI;
import io.github.garmerio.rtp.api.RtpTarget;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;
import io.github.garmerio.rtp.common.tasks.teleport.DeathTeleports;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class OnEventTeleports implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        RTPPlayer rtpPlayer = RTPRuntime.serverAccessor().getPlayer(player.getUniqueId());
        Region region = region(rtpPlayer);
        List<String> events = events(region);
        if (!events.contains("join") && !(events.contains("firstjoin") && !player.hasPlayedBefore())) return;
        RTPRuntime.scheduler().runTaskForPlayer(rtpPlayer, new RTPRunnable() {
            @Override
            public void run() {
                RTPAPI.teleport(player.getUniqueId(), RtpTarget.region(region.name));
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Region region = region(RTPRuntime.serverAccessor().getPlayer(event.getEntity().getUniqueId()));
        if (events(region).contains("respawn")) DeathTeleports.pending().put(event.getEntity().getUniqueId(), region.name);
    }

    private static Region region(RTPPlayer player) {
        return player == null || ActiveSelection.get() == null ? null : ActiveSelection.get().getRegion(player);
    }

    /** The events the region's file lists, lower-cased; none when unreadable. */
    private static List<String> events(Region region) {
        List<String> out = new ArrayList<>();
        if (region == null || ActiveConfigs.get() == null) return out;
        File file = new File(ActiveConfigs.get().pluginDirectory, "definitions/regions/" + region.name + ".yml");
        try {
            if (file.isFile() && RtpYamlConfig.load(file).get("events") instanceof Collection<?> c) {
                for (Object o : c) out.add(String.valueOf(o).trim().toLowerCase(Locale.ROOT));
            }
        } catch (Exception e) {
            RTPRuntime.log(java.util.logging.Level.FINE, "[RTP] events of region " + region.name + " unreadable: " + e.getMessage());
        }
        return out;
    }
}
