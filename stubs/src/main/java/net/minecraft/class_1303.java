// Stand-in for Minecraft's ExperienceOrb under its intermediary name; every instance is a Mojang-named
// net.minecraft.world.entity.ExperienceOrb, which extends this class.
package net.minecraft;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;

public abstract class class_1303 extends Entity {
    protected class_1303(Level level) { super(level); }

    /** ExperienceOrb.award */
    public static void method_31493(class_3218 level, class_243 pos, int amount) { ExperienceOrb.award((ServerLevel) level, pos, amount); }
}
