// Stand-in for Minecraft's MobEffectInstance under its intermediary name (constructed by the Fabric
// line, so it extends the Mojang-named class).
package net.minecraft;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public class class_1293 extends MobEffectInstance {
    @SuppressWarnings("unchecked")
    public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        super((Holder<MobEffect>) (Object) effect, duration, amplifier, ambient, visible, showIcon);
    }
}
