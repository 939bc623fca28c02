/* Stand-in for Bukkit's org.bukkit.event.Listener (host API for building and running the plug-in without a server). */
package org.bukkit.event;

public interface Listener {}
