// Stand-in for Minecraft's FireworkRocketEntity under its intermediary name (constructed by the
// Fabric line, so it extends the Mojang-named entity).
package net.minecraft;

import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.Level;

public class class_1671 extends FireworkRocketEntity {
    public class_1671(class_1937 level, double x, double y, double z, class_1799 stack) { super((Level) level, x, y, z, stack); }

    /** setDeltaMovement */
    public void method_18800(double dx, double dy, double dz) { setDeltaMovement(dx, dy, dz); }

    /** discard */
    public void method_31472() { discard(); }
}
