/* Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot (host API for building and running the plug-in without a server). */
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
