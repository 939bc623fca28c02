/* Stand-in for Bukkit's org.bukkit.Statistic (host API for building and running the plug-in without a server). */
package org.bukkit;

public enum Statistic { DEATHS, PLAYER_KILLS, LEAVE_GAME, PLAY_ONE_MINUTE, TIME_SINCE_DEATH, TIME_SINCE_REST, SLEEP_IN_BED, JUMP }
