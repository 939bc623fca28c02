/* Stand-in for Bukkit's org.bukkit.command.TabCompleter (host API for building and running the plug-in without a server). */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
