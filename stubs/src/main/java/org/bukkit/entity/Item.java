/* Stand-in for Bukkit's org.bukkit.entity.Item (host API for building and running the plug-in without a server): a dropped item. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    public Item(Location location, ItemStack stack) {
        super(UUID.randomUUID(), location);
    }

    @Override public String getName() { return "Item"; }
}
