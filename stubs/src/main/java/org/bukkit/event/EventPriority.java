/* Stand-in for Bukkit's org.bukkit.event.EventPriority (host API for building and running the plug-in without a server). */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
