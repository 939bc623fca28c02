// Stand-in for Minecraft's Vec3 under its intermediary name: the Fabric line constructs it, so it
// extends the Mojang-named Vec3 and can be handed to the shared implementation as is.
package net.minecraft;

import net.minecraft.world.phys.Vec3;

public class class_243 extends Vec3 {
    /** x */
    public final double field_1352;
    /** y */
    public final double field_1351;
    /** z */
    public final double field_1350;

    public class_243(double x, double y, double z) {
        super(x, y, z);
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }
}
