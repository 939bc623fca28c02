/*
 * Joins: with the login reserve on (performance.yml loginCacheEnabled), each join asks the
 * player's region for one more prepared landing, replacing the one the player may take.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.region.LoginCacheTask;
import io.github.garmerio.rtp.common.selection.region.Region;

import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class OnPlayerJoin implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        RTP.log(Level.FINE, "[RTP] OnPlayerJoin " + event.getPlayer().getName());
        if (ActiveConfigs.get() == null || ActiveSelection.get() == null) return;
        Object enabled = ActiveConfigs.get().getParser(PerformanceKeys.class).getConfigValue(PerformanceKeys.loginCacheEnabled, false);
        if (!Boolean.parseBoolean(String.valueOf(enabled))) return;
        RTPPlayer player = RTPRuntime.serverAccessor().getPlayer(event.getPlayer().getUniqueId());
        Region region = player == null ? null : ActiveSelection.get().getRegion(player);
        if (region != null) new LoginCacheTask(region).promoteUpTo(1);
    }
}
