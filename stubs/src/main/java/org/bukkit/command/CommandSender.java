/* Stand-in for Bukkit's org.bukkit.command.CommandSender (host API for building and running the plug-in without a server). */
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();

    default Server getServer() { return Bukkit.getServer(); }
}
