// Stand-in for Minecraft's LivingEntity: health, status effects, gliding and sleeping.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Health here is a plain field starting at 20 with no upper cap, and addEffect replaces an effect
 * of the same kind without the game's merging or checks.
 */
public abstract class LivingEntity extends Entity {
    protected float health = 20.0f;
    protected boolean fallFlying;
    protected BlockPos sleepingPos;
    protected final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();

    protected LivingEntity(Level level) { super(level); }

    public void setHealth(float health) { this.health = Math.max(0, health); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }

    public boolean addEffect(MobEffectInstance effect) {
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean isFallFlying() { return fallFlying; }
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void stopSleeping() { sleepingPos = null; }
}
