/*
 * A player who changes world while waiting out a teleport delay loses the request.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;

public final class OnPlayerChangeWorld implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        OnPlayerMove.cancelIfWaiting(event.getPlayer(), "changed world");
    }
}
