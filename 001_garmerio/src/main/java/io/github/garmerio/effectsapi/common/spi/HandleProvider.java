/*
 * Adapts raw platform objects into player and location handles and builds the ServerAccessor
 * contract on top of that. Implementations must supply wrapPlayer and wrapLocation. The
 * ServerAccessor wrap methods null-check their argument and then delegate to those two methods.
 * Every other accessor method has a neutral default, so an implementation overrides only what its
 * platform supports.
 */
package io.github.garmerio.effectsapi.common.spi;

import io.github.garmerio.server.api.ServerAccessor;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Coercion contract that wraps raw platform-server objects (a player, a
 * location, ...) into the matching handle types, and supplies the
 * {@link ServerAccessor} defaults on top of that coercion.
 */
@Deprecated(since = "3.3.1")
public interface HandleProvider extends ServerAccessor {
	/**
	 * @param player a raw platform player object, already cast to {@link Object}
	 * @return a {@link PlayerHandle} wrapping {@code player}, or {@code null} if
	 * {@code player} isn't one this provider recognizes
	 */
	@Nullable PlayerHandle wrapPlayer(@NotNull Object player);
	/**
	 * @param location a raw platform location object, already cast to {@link Object}
	 * @return a {@link LocationHandle} wrapping {@code location}, or {@code null}
	 * if {@code location} isn't one this provider recognizes
	 */
	@Nullable LocationHandle wrapLocation(@NotNull Object location);

	/**
	 * @param location the world location to resolve against
	 * @return a {@link PlayerHandle} for the player at {@code location}, or
	 * {@code null} if there is none or this provider doesn't support that
	 * resolution; the default always returns {@code null}
	 */
	default @Nullable PlayerHandle playerAt(@NotNull LocationHandle location) {return null;}

	/**
	 * Dispatches {@code command} as the server console. No-op by default.
	 */
	@Override
	default void dispatchConsoleCommand(@NotNull String command) {}

	/**
	 * Dispatches {@code command} on behalf of {@code player}. Defaults to
	 * {@link PlayerHandle#performCommand(String)}.
	 */
	default void dispatchPlayerCommand(@NotNull PlayerHandle player, @NotNull String command) {
		// By default the command runs through the handle itself, so an implementation without its
		// own dispatcher still works if its PlayerHandle implements performCommand.
		player.performCommand(command);
	}

	// ---- ServerAccessor defaults: this provider's coercion plus
	// ---- "unknown" server/platform, so implementations only override what differs.
	@Override default Object wrapEffectPlayer(Object player) { return player == null ? null : wrapPlayer(player); }
	/**
	 * Null maps to null without calling wrapLocation, which is declared NotNull; an object the
	 * provider doesn't recognize also yields null.
	 */
	@Override default Object wrapEffectLocation(Object location) { return location == null ? null : wrapLocation(location); }
	/**
	 * An argument that is not already a LocationHandle, including null or a raw platform location,
	 * gives null instead of being wrapped first.
	 */
	@Override default Object resolveEffectPlayerAt(Object location) { return location instanceof LocationHandle lh ? playerAt(lh) : null; }
	/**
	 * Both identity strings fall back to the literal unknown.
	 */
	@Override default String getServerVersion() { return "unknown"; }
	@Override default String getPlatform() { return "unknown"; }
	/** {@code null} by default. */
	@Override default Integer getServerIntVersion() { return null; }
	/** No-op by default; implementations with a real logger override this. */
	@Override default void log(Level level, String message) {}
	/**
	 * The throwable variant is silent too, so the throwable is dropped unless overridden.
	 */
	@Override default void log(Level level, String message, Throwable throwable) {}
}
