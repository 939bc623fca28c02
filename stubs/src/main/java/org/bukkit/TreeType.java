/* Stand-in for Bukkit's org.bukkit.TreeType (host API for building and running the plug-in without a server). */
package org.bukkit;

public enum TreeType { TREE, BIG_TREE, REDWOOD, TALL_REDWOOD, BIRCH, JUNGLE, SMALL_JUNGLE, ACACIA, DARK_OAK, CHERRY, MANGROVE }
