/* Stand-in for Bukkit's org.bukkit.boss.BarColor (host API for building and running the plug-in without a server). */
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
