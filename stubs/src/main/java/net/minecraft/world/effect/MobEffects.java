// Stand-in for Minecraft's MobEffects: the effect holders the code names.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = BuiltInRegistries.MOB_EFFECT.get(Identifier.withDefaultNamespace("blindness")).orElseThrow();

    private MobEffects() { }
}
