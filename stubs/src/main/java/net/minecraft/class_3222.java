// Stand-in for Minecraft's ServerPlayer under its intermediary name (Fabric mappings). Every instance
// is a Mojang-named net.minecraft.server.level.ServerPlayer, which extends this class. The experience
// and hurt-marked fields exist under both names; the player reconciles them every tick.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class class_3222 extends Player {
    /** connection */
    public class_3244 field_13987;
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

    /** getUUID */ public UUID method_5667() { return getUUID(); }
    /** getGameProfile */ public GameProfile method_7334() { return getGameProfile(); }
    /** getName */ public class_2561 method_5477() { return getName(); }
    /** getX */ public double method_23317() { return getX(); }
    /** getY */ public double method_23318() { return getY(); }
    /** getZ */ public double method_23321() { return getZ(); }
    /** level */ public class_3218 method_51469() { return self().level(); }
    /** addEffect */ public boolean method_6092(class_1293 effect) { return addEffect((MobEffectInstance) effect); }
    /** startFallFlying */ public void method_23669() { startFallFlying(); }
    /** stopFallFlying */ public void method_23670() { stopFallFlying(); }
    /** getInventory */ public class_1661 method_31548() { return getInventory(); }
    /** kill */ public void method_5768() { kill(); }
    /** createCommandSourceStack */ public class_2168 method_5671() { return self().createCommandSourceStack(); }
    /** getYRot */ public float method_36454() { return getYRot(); }
    /** getXRot */ public float method_36455() { return getXRot(); }
    /** setYRot */ public void method_36456(float yRot) { setYRot(yRot); }
    /** setXRot */ public void method_36457(float xRot) { setXRot(xRot); }
    /** setPos */ public void method_5814(double x, double y, double z) { setPos(x, y, z); }
    /** isRemoved */ public boolean method_31481() { return isRemoved(); }
    /** isAlive */ public boolean method_5805() { return isAlive(); }
    /** hasDisconnected */ public boolean method_14239() { return self().hasDisconnected(); }
    /** onGround */ public boolean method_24828() { return onGround(); }
    /** isInWater */ public boolean method_5799() { return isInWater(); }
    /** isInLava */ public boolean method_5771() { return isInLava(); }
    /** isPassenger */ public boolean method_5765() { return isPassenger(); }
    /** isFallFlying */ public boolean method_6128() { return isFallFlying(); }
    /** resetFallDistance */ public void method_38785() { resetFallDistance(); }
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
