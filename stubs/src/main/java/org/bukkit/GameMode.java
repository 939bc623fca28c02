/* Stand-in for Bukkit's org.bukkit.GameMode (host API for building and running the plug-in without a server). */
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
