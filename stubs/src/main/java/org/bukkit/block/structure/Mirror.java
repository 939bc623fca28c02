/* Stand-in for Bukkit's org.bukkit.block.structure.Mirror (host API for building and running the plug-in without a server). */
package org.bukkit.block.structure;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
