/* Stand-in for Bukkit's org.bukkit.block.structure.StructureRotation (host API for building and running the plug-in without a server). */
package org.bukkit.block.structure;

public enum StructureRotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
