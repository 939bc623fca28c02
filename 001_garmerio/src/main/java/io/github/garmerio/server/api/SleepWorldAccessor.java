/*
 * Declares the world-time, weather, player-snapshot, plugin-messaging and on-screen message
 * operations that sleep handling needs. Each has a default that does nothing or returns a fixed
 * neutral value. Without overrides, callers see clear weather, time 0, no players, a limit of 20
 * players, 0.0 MSPT, a messaging subscription that never delivers, and message sends that report
 * false. An implementation overrides only what its platform supports.
 */
package io.github.garmerio.server.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * SPI for vanilla-sleep-replacement integration. Default implementations
 * are no-ops so module code keeps compiling under incomplete platforms.
 */
public interface SleepWorldAccessor {

    /**
     * World time in ticks within the current in-game day.
     */
    default long getWorldTime(String worldName) { return 0L; }

    /**
     * Full world time in ticks.
     */
    default long getWorldFullTime(String worldName) { return 0L; }

    /**
     * Set world time.
     */
    default void setWorldTime(String worldName, long timeTicks) { }

    /**
     * Current weather state snapshot.
     */
    default WeatherState getWeather(String worldName) { return WeatherState.CLEAR; }

    /**
     * Set weather for the given duration.
     */
    default void setWeather(String worldName, WeatherState state, int durationTicks) { }

    /**
     * Snapshot of players currently in the world.
     */
    default List<PlayerSleepSnapshot> getWorldPlayers(String worldName) {
        // Collections.emptyList is immutable, and by default every world reports no players.
        return Collections.emptyList();
    }

    /**
     * @return configured max players.
     */
    default int getMaxPlayers() { return 20; }

    /**
     * @return MSPT (milliseconds per tick).
     */
    default double getMSPT() { return 0.0; }

    /**
     * Wake a player, optionally setting their spawn.
     */
    default void wakePlayer(UUID playerId, boolean setSpawn) { }

    /**
     * Reset a player's time-since-rest.
     */
    default void resetTimeSinceRest(UUID playerId) { }

    /**
     * Register a plugin-messaging channel and return an auto-closeable subscription.
     * Return a no-op closeable if the platform does not support the channel.
     */
    default java.lang.AutoCloseable registerMessagingChannel(String channel, java.util.function.BiConsumer<UUID, byte[]> receiver) {
        // The receiver is never stored or called. The returned lambda's close does nothing, so
        // callers can still close it, for example in try-with-resources.
        return () -> { };
    }

    /**
     * Send a plugin message via the active server messenger.
     */
    default boolean sendPluginMessage(String channel, byte[] payload) {
        // False means the message was not sent.
        return false;
    }

    /**
     * Optional action-bar message.
     */
    default void sendActionBar(UUID playerId, String message) { }

    /**
     * Show or refresh a boss bar for a player.
     */
    default void showBossBar(UUID playerId, String barId, String title, double progress) { }

    /**
     * Remove/hide a boss bar for a player.
     */
    default void clearBossBar(UUID playerId, String barId) { }
}
