// Stand-in for Minecraft's FireworkRocketEntity: flies along its motion and explodes when its
// life (from the stack's flight duration) runs out.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Entity {
    private final ItemStack stack;
    private final int lifetime;
    private int life;

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level);
        this.stack = stack.copy();
        setPos(x, y, z);
        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        int flight = 1 + (fireworks != null ? fireworks.flightDuration() : 0);
        this.lifetime = 10 * flight + random.nextInt(6) + random.nextInt(7);
        setDeltaMovement(random.nextDouble() * 0.002 - 0.001, 0.05, random.nextDouble() * 0.002 - 0.001);
    }

    @Override
    public void tick() {
        // The rocket moves at a constant motion each tick, where the game speeds it up and checks
        // for collisions.
        setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
        if (++life > lifetime && !isRemoved()) {
            // The rocket explodes here without dealing damage, unlike the game.
            level.broadcastEntityEvent(this, (byte) 17);
            discard();
        }
    }

    @Override
    public String describe() {
        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        return "firework rocket" + (fireworks == null ? "" : " " + fireworks);
    }
}
