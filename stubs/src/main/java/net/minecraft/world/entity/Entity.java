// Stand-in for Minecraft's Entity: id, level, position, rotation, motion, tags and removal.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's Entity, this stub has no movement or collision step, so onGround and
 * isInWater are worked out on each call from the blocks at the feet rather than read from flags
 * kept by the game's movement code.
 */
public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    protected double x;
    protected double y;
    protected double z;
    protected float yRot;
    protected float xRot;
    protected Vec3 deltaMovement = Vec3.ZERO;
    protected double fallDistance;
    private boolean removed;
    public boolean hurtMarked;
    private final Set<String> tags = new HashSet<>();
    protected final RandomSource random = RandomSource.create();

    protected Entity(Level level) { this.level = level; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public RandomSource getRandom() { return random; }
    public Set<String> getTags() { return tags; }
    public Component getName() { return Component.literal(getClass().getSimpleName()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public boolean isRemoved() { return removed; }
    public boolean isAlive() { return !removed; }

    public void discard() {
        if (removed) return;
        removed = true;
        if (level instanceof ServerLevel sl) sl.removeEntity(this);
    }

    /** Killed outright (the game's /kill). */
    public void kill(ServerLevel level) { discard(); }

    public void kill() { kill((ServerLevel) level); }

    private BlockState feet() { return level.getBlockState(BlockPos.containing(x, y, z)); }

    public boolean onGround() {
        double frac = y - Math.floor(y);
        // A y of 64.0 over a motion-blocking block counts as on the ground, while 64.5 does not.
        return frac < 1.0E-6 && level.getBlockState(BlockPos.containing(x, y - 1, z)).blocksMotion();
    }

    public boolean isInWater() { return feet().getFluidState() == FluidState.WATER; }
    public boolean isInLava() { return feet().getFluidState() == FluidState.LAVA; }
    /**
     * Always false here, where the game checks for a vehicle.
     */
    public boolean isPassenger() { return false; }
    public void resetFallDistance() { fallDistance = 0; }

    /** One game tick of this entity. */
    public void tick() {
    }

    /** A short description for the host's printout. */
    public String describe() { return getClass().getSimpleName() + "#" + id; }
}
