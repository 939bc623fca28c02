/* Stand-in for Bukkit's org.bukkit.boss.BarFlag (host API for building and running the plug-in without a server). */
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
