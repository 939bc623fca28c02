/*
 * Adapts one class_3222 instance to GlideKeepAlive.Glider, so the keep-alive service can query and
 * toggle gliding on it. Every method delegates directly to the wrapped instance, and the class
 * keeps no state besides that reference.
 */
package io.github.garmerio.rtp.fabric.effects;

import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;

import java.util.UUID;

import net.minecraft.class_3222;

import org.jetbrains.annotations.NotNull;

/**
 * Thin Fabric-specific glide toggles that plug into the glide keep-alive service.
 */
final class FabricGlider implements GlideKeepAlive.Glider {
    private final class_3222 player;

    FabricGlider(@NotNull class_3222 player) {
        this.player = player;
    }

    @Override
    public @NotNull UUID id() {
        return player.method_5667();
    }

    @Override
    public boolean isGone() {
        // Any one of the three checks is enough to report the glider as gone.
        return player.method_31481() || !player.method_5805() || player.method_14239();
    }

    @Override
    public boolean isLanded() {
        // Any one of the four checks is enough to count as landed.
        return player.method_24828() || player.method_5799() || player.method_5771() || player.method_5765();
    }

    @Override
    public boolean isGliding() {
        return player.method_6128();
    }

    @Override
    public void startGliding() {
        player.method_23669();
    }

    @Override
    public void stopGliding() {
        player.method_23670();
    }

    @Override
    public void resetFallDistance() {
        player.method_38785();
    }
}
