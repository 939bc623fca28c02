/*
 * Adapts a ServerPlayer to the glider interface that GlideKeepAlive polls. Identity, presence,
 * landing and fall-flying state map straight onto the player's own methods.
 */
package io.github.garmerio.effectsapi.fabric_unobf;

import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

/**
 * Fabric implementation of {@link GlideKeepAlive.Glider}, bound to a
 * {@link net.minecraft.server.level.ServerPlayer}.
 */
final class FabricGliderUnobf implements GlideKeepAlive.Glider {
	private final ServerPlayer player;

	FabricGliderUnobf(@NotNull ServerPlayer player) {
		this.player = player;
	}

	@Override
	public @NotNull UUID id() {
		return player.getUUID();
	}

	@Override
	public boolean isGone() {
		// A dead or disconnected player counts as gone even if the entity has not yet been
		// removed.
		return player.isRemoved() || !player.isAlive() || player.hasDisconnected();
	}

	@Override
	public boolean isLanded() {
		// Riding something, or being in water or lava, counts as landed, the same as standing on
		// solid ground.
		return player.onGround() || player.isInWater() || player.isInLava() || player.isPassenger();
	}

	@Override
	public boolean isGliding() {
		return player.isFallFlying();
	}

	@Override
	public void startGliding() {
		player.startFallFlying();
	}

	@Override
	public void stopGliding() {
		player.stopFallFlying();
	}

	@Override
	public void resetFallDistance() {
		player.resetFallDistance();
	}
}
