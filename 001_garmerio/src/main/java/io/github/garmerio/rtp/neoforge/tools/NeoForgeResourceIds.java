/*
 * Turns NeoForge resource keys into the plain "namespace:path" strings the effect handles use as
 * world names, e.g. the overworld's key gives "minecraft:overworld".
 */
package io.github.garmerio.rtp.neoforge.tools;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class NeoForgeResourceIds {

    private NeoForgeResourceIds() {
    }

    /** The key's identifier as "namespace:path"; null for a null key. */
    public static @Nullable String locationString(@Nullable ResourceKey<Level> key) {
        return key == null ? null : key.identifier().toString();
    }
}
