/*
 * Adapts one NeoForge server player to the GlideKeepAlive Glider interface by forwarding each
 * query and action directly to that player, holding no state of its own beyond the reference.
 */
package io.github.garmerio.rtp.neoforge.effects.local;

import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

final class NeoForgeGlider implements GlideKeepAlive.Glider {

    private final ServerPlayer player;

    NeoForgeGlider(@NotNull ServerPlayer player) { this.player = player; }

    @Override public @NotNull UUID id()        { return player.getUUID(); }
    /**
     * Any one of removed, dead or disconnected makes the player count as gone.
     */
    @Override public boolean isGone()          { return player.isRemoved() || !player.isAlive() || player.hasDisconnected(); }
    /**
     * Being in water or lava or riding another entity counts as landed, not only touching ground.
     */
    @Override public boolean isLanded()        { return player.onGround() || player.isInWater() || player.isInLava() || player.isPassenger(); }
    @Override public boolean isGliding()       { return player.isFallFlying(); }
    @Override public void startGliding()       { player.startFallFlying(); }
    @Override public void stopGliding()        { player.stopFallFlying(); }
    @Override public void resetFallDistance()  { player.resetFallDistance(); }
}
