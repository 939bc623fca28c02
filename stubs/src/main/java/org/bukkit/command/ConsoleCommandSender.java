/* Stand-in for Bukkit's org.bukkit.command.ConsoleCommandSender (host API for building and running the plug-in without a server). */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
