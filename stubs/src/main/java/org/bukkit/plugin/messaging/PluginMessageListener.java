/* Stand-in for Bukkit's org.bukkit.plugin.messaging.PluginMessageListener (host API for building and running the plug-in without a server). */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
