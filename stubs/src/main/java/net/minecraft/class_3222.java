// Stand-in for Minecraft's ServerPlayer under its intermediary name (Fabric mappings). Every instance
// is a Mojang-named net.minecraft.server.level.ServerPlayer, which extends this class. The experience
// and hurt-marked fields exist under both names; the player reconciles them every tick.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class class_3222 extends Player {
    /** experienceLevel */
    public int field_7520;
    /** experienceProgress */
    public float field_7510;
    /** totalExperience */
    public int field_7495;
    /** hurtMarked */
    public boolean field_6037;

    protected class_3222(Level level, GameProfile profile) { super(level, profile); }

    private ServerPlayer self() { return (ServerPlayer) this; }

    /** level */ public class_3218 method_51469() { return self().level(); }
    /** createCommandSourceStack */ public class_2168 method_5671() { return self().createCommandSourceStack(); }
    /** teleportTo(level, x, y, z, yaw, pitch): moves the player, across levels too */
    public void method_14251(class_3218 level, double x, double y, double z, float yaw, float pitch) {
        self().teleportTo((net.minecraft.server.level.ServerLevel) level, x, y, z, yaw, pitch);
    }

    private int syncedLevel;
    private float syncedProgress;
    private int syncedTotal;
    private boolean syncedHurt;

    /** Whichever name of a field was written since the last tick gives the value for both. */
    protected void syncIntermediaryFields() {
        if (field_7520 != syncedLevel) experienceLevel = field_7520; else field_7520 = experienceLevel;
        if (field_7510 != syncedProgress) experienceProgress = field_7510; else field_7510 = experienceProgress;
        if (field_7495 != syncedTotal) totalExperience = field_7495; else field_7495 = totalExperience;
        if (field_6037 != syncedHurt) hurtMarked = field_6037; else field_6037 = hurtMarked;
        syncedLevel = field_7520;
        syncedProgress = field_7510;
        syncedTotal = field_7495;
        syncedHurt = field_6037;
    }
}
