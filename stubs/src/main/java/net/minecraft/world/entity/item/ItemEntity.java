// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * This item only ages to 6000 ticks and is then removed, with none of the game's falling, merging
 * or pickup.
 */
public class ItemEntity extends Entity {
    private final ItemStack item;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        this.item = item;
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        if (++age >= 6000) discard();
    }

    @Override public String describe() { return "item " + item; }
}
