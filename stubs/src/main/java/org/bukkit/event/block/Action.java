/* Stand-in for Bukkit's org.bukkit.event.block.Action (host API for building and running the plug-in without a server). */
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL }
