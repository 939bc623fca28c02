/* Stand-in for Bukkit's org.bukkit.event.entity.EntityDeathEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;

    public EntityDeathEvent(Entity entity, List<ItemStack> drops, int droppedExp) {
        super(entity);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() { return drops; }
}
