/* Stand-in for Bukkit's org.bukkit.event.player.PlayerGameModeChangeEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerGameModeChangeEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) {
        super(player);
    }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean c) { cancel = c; }
}
