// Stand-in for Minecraft's ExperienceOrb: experience points lying in the world.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private final int value;
    private int age;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(level);
        this.value = value;
        setPos(x, y, z);
    }

    /** Splits the amount into orbs the way the game does (largest orb sizes first). */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int value = getExperienceValue(amount);
            amount -= value;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, value));
        }
    }

    public static int getExperienceValue(int amount) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3};
        for (int size : sizes) if (amount >= size) return size;
        return 1;
    }

    @Override
    public void tick() {
        if (++age >= 6000) discard();
    }

    @Override public String describe() { return "experience orb (" + value + ")"; }
}
