// Stand-in for Minecraft's MobEffect: a registered status effect.
package net.minecraft.world.effect;

import net.minecraft.class_1291;
import net.minecraft.core.registries.BuiltInRegistries;

public class MobEffect extends class_1291 {
    @Override public String toString() { return String.valueOf(BuiltInRegistries.MOB_EFFECT.getKey(this)); }
}
