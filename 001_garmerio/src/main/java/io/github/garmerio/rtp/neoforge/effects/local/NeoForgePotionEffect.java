/*
 * Gives a player a mob effect for the NeoForge effect handles. The effect is a holder, a MobEffect
 * or a token resolved through the mob-effect registry (BLINDNESS finds "minecraft:blindness").
 * False when the effect cannot be found.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

final class NeoForgePotionEffect {

    private NeoForgePotionEffect() {
    }

    @SuppressWarnings("unchecked")
    static boolean applyToPlayer(ServerPlayer player, Object type, int duration, int amplifier,
                                 boolean ambient, boolean particles, boolean icon) {
        Holder<MobEffect> effect = null;
        if (type instanceof Holder<?> holder && holder.value() instanceof MobEffect) effect = (Holder<MobEffect>) holder;
        else if (type instanceof MobEffect mobEffect) effect = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(mobEffect);
        else if (type != null) {
            MobEffect found = NeoForgeRegistryResolver.resolve(BuiltInRegistries.MOB_EFFECT, type.toString());
            if (found != null) effect = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(found);
        }
        if (effect == null) return false;
        player.addEffect(new MobEffectInstance(effect, duration, amplifier, ambient, particles, icon));
        return true;
    }
}
