/* Stand-in for Bukkit's org.bukkit.command.TabExecutor (host API for building and running the plug-in without a server). */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {}
