/*
 * Defines the one server-facing contract that shared code calls for version checks, logging,
 * scheduling, world, chunk, block, item and messaging work, and it merges several narrower
 * accessor interfaces. Only the version, platform and logging methods are abstract. Every other
 * method has a default that does nothing or returns a neutral value (null, empty, false, true, 0
 * or a fixed constant), so an implementation overrides only what its platform supports. Several
 * defaults are built on others: the compatibility checks read getPlatform and getServerIntVersion,
 * getRootFolder reads getPluginDirectory, the scheduling helpers go through scheduler(), and the
 * chunk and bulk-block helpers call the single-value getters and setters.
 */
package io.github.garmerio.server.api;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Platform-agnostic SDK for server-specific operations.
 */
public interface ServerAccessor extends
    ScoreboardAccessor,
    WorldBorderAccessor,
    PaletteTagAccessor,
    EffectHandleBridge,
    MenuContextAccessor,
    CommandDispatchAccessor,
    SleepWorldAccessor
{
    /**
     * @return current Minecraft version string (e.g. {@code "1.21.3"}), or {@code null} when unavailable.
     */
    String getServerVersion();

    /**
     * @return current platform string (e.g. {@code "Folia"}),
     *         or {@code null} when unavailable. Prefer {@link #getPlatformFamily()} for
     *         addon-facing branching so Folia/Paper/Spigot all classify as
     *         {@link PlatformFamily#BUKKIT}.
     */
    String getPlatform();

    /**
     * @return current server version as an integer (e.g. {@code 12103} for MC 1.21.3),
     *         or {@code null} when the version string could not be parsed.
     */
    Integer getServerIntVersion();

    /**
     * Convenience helper to classify {@link #getPlatform()} into {@link PlatformFamily}.
     * Returns {@link PlatformFamily#UNKNOWN} and logs a warning when the platform
     * could not be recognised — branch with caution.
     */
    default PlatformFamily getPlatformFamily() {
        // Matching ignores case, so "paper" and "PAPER" both give BUKKIT. Any other string, and a
        // null platform, falls through to the warning below.
        String p = getPlatform();
        if (p != null) {
            if (p.equalsIgnoreCase("fabric")) return PlatformFamily.FABRIC;
            if (p.equalsIgnoreCase("neoforge")) return PlatformFamily.NEOFORGE;
            if (p.equalsIgnoreCase("Folia") || p.equalsIgnoreCase("Paper") || p.equalsIgnoreCase("Spigot")) {
                return PlatformFamily.BUKKIT;
            }
        }
        // The warning is logged on every call that fails to match, and isPlatformFamily and
        // isCompatible call this method each time, so an unknown platform logs repeatedly. A null
        // platform shows in the text as 'null'.
        log(Level.WARNING, "Unrecognised server platform '" + p + "'; classifying as PlatformFamily.UNKNOWN. " +
            "Platform-specific addon behaviour will be skipped.");
        return PlatformFamily.UNKNOWN;
    }

    /**
     * A null family returns false straight away without asking the platform, so passing null never
     * triggers the unrecognised-platform warning.
     */
    default boolean isPlatformFamily(PlatformFamily family) {
        return family != null && getPlatformFamily() == family;
    }

    /**
     * @param minServerVersion minimum integer server version the addon supports
     * @return true when the reported version integer is known and {@code >= minServerVersion}.
     *         When the version could not be parsed (null), returns false so incompatible
     *         paths are rejected early.
     */
    default boolean isServerVersionAtLeast(int minServerVersion) {
        // Example: with a parsed version of 12103, a minimum of 12000 gives true and a minimum of
        // 12104 gives false.
        Integer v = getServerIntVersion();
        return v != null && v >= minServerVersion;
    }

    /**
     * @param maxServerVersion highest integer server version the addon is compatible with
     * @return true when the reported version integer is known and {@code <= maxServerVersion}
     */
    default boolean isServerVersionAtMost(int maxServerVersion) {
        Integer v = getServerIntVersion();
        // The bound is inclusive, so 12103 checked against a maximum of 12103 passes.
        return v != null && v <= maxServerVersion;
    }

    /**
     * Returns true if this addon is compatible with the current server.
     * Checks platform family first (exact match required), then integer version bounds.
     * When bounds are given but the version could not be parsed, returns false to refuse incompatible addons.
     *
     * @param requiredFamily one of {@link PlatformFamily}, or {@code null} to skip check
     * @param minServerVersion minimum integer server version the addon supports
     * @param maxServerVersion maximum integer server version the addon is compatible with
     * @return true if the server is compatible with the requirements
     */
    default boolean isCompatible(PlatformFamily requiredFamily, int minServerVersion, int maxServerVersion) {
        // A null requiredFamily skips this check. Otherwise an unrecognised platform, classified
        // as UNKNOWN, matches only a requirement of UNKNOWN.
        if (requiredFamily != null && getPlatformFamily() != requiredFamily) {
            return false;
        }
        // A minimum of 0 or less together with a maximum of Integer.MAX_VALUE counts as no bounds,
        // so such a call succeeds even when the version is unknown. For example, (BUKKIT, 0,
        // Integer.MAX_VALUE) on Paper is true without reading the version, while (BUKKIT, 12000,
        // Integer.MAX_VALUE) needs a parsed version of at least 12000.
        boolean checkVersionBounds = minServerVersion > 0 || maxServerVersion < Integer.MAX_VALUE;
        if (!checkVersionBounds) return true;
        Integer v = getServerIntVersion();
        // Both bounds are inclusive: with bounds 12000..12103, version 12103 passes and 12104
        // fails.
        return v != null && v >= minServerVersion && v <= maxServerVersion;
    }

    /**
     * Implementations choose where log output goes; getPlatformFamily writes its warning through
     * this method.
     */
    void log(Level level, String message);

    void log(Level level, String message, Throwable throwable);

    /**
     * Cross-platform scheduler abstraction. Default returns empty so platform
     * implementations and tests that do not provide one keep current behavior.
     */
    default Optional<TaskScheduler> scheduler() {
        // When this is empty, scheduleRepeatingTask schedules nothing, and scheduleDelayedTask
        // runs nothing unless the delay is zero or negative.
        return Optional.empty();
    }

    /**
     * @return logical server name
     */
    default String getServerName() {
        return null;
    }
    default File getPluginDirectory() {
        // The default "." resolves against the process working directory, and getRootFolder
        // inherits it unless overridden.
        return new File(".");
    }
    /**
     * Every caller is reported as being on the primary thread unless this is overridden.
     */
    default boolean isPrimaryThread(){return true;}
    default long overTime() {
        return 0L;
    }

    /**
     * @return current TPS over the given number of ticks
     */
    default double getTPS(int ticks) {
        // The ticks argument is ignored; the same 20.0 is returned for any window.
        return 20.0;
    }
    default Set<String> getOnlinePlayerNames() {
        // Collections.emptySet is immutable, so callers must not add to the result.
        return Collections.emptySet();
    }

    /**
     * Optional player lifecycle integration. Default behavior is a no-op hook,
     * while platform implementations and tests may provide a richer hook.
     */
    default PlayerLifecycleHook getPlayerLifecycleHook() {
        return NoopPlayerLifecycleHook.INSTANCE;
    }

    /**
     * Optional world interaction integration. Default behavior is a no-op hook,
     * while platform implementations and tests may provide a richer hook.
     */
    default WorldEventHook getWorldEventHook() {
        return NoopWorldEventHook.INSTANCE;
    }

    /**
     * Optional item delivery integration.
     * Default behavior is a no-op and returns false so callers can choose
     * configured fallback behavior.
     */
    default boolean giveItem(UUID fallbackPlayerId, String playerName, TaggedItemSpec item) {
        return false;
    }

    /**
     * Optional item drop integration.
     */
    default void dropItem(String worldName, int x, int y, int z, TaggedItemSpec item) {
        // no-op by default
    }

    /**
     * @return server root folder, defaulting to the plugin directory
     */
    default Path getRootFolder() {
        // Converts the directory File to a Path; with the default plugin directory this is the
        // relative path ".".
        return getPluginDirectory().toPath();
    }

    /**
     * Optional world-folder lookup.
     * Platform implementations should return physical world path when available.
     */
    default Path getWorldFolder(String worldName) {
        // Null tells callers that no physical folder is known.
        return null;
    }

    /**
     * Optional world-name lookup.
     */
    default List<String> getWorldNames() {
        return Collections.emptyList();
    }

    /**
     * Schedule a recurring synchronous task if the platform provides a scheduler.
     */
    default void scheduleRepeatingTask(Runnable task, long delayTicks, long periodTicks) {
        // Nothing is scheduled when scheduler() is empty. A scheduler that keeps TaskScheduler's
        // default runSyncTimer runs the task once through runSync instead of repeating it.
        scheduler().ifPresent(s -> s.runSyncTimer(task, delayTicks, periodTicks));
    }

    /**
     * Schedule a delayed sync task; runs immediately when the delay is not positive.
     */
    default void scheduleDelayedTask(String worldName, int chunkX, int chunkZ, Runnable task, long delayTicks) {
        // A zero or negative delay runs the task inline on the calling thread, even when no
        // scheduler exists. The world name and chunk coordinates are not used by this default.
        if (delayTicks <= 0L) {
            task.run();
            return;
        }
        // With a positive delay and no scheduler, the task is never run.
        scheduler().ifPresent(s -> s.runSyncDelayed(task, delayTicks));
    }

    /**
     * Resolve biome identifier at integer block coordinates.
     */
    default String getBiomeKey(String worldName, int x, int y, int z) {
        return "";
    }

    /**
     * Platform-specific structure placement. Default no-op keeps behavior additive.
     */
    default boolean placeStructure(String worldName, int x, int y, int z, String structureKey) {
        return false;
    }

    default boolean setBlock(String worldName, int x, int y, int z, String blockData) {
        // False reports that the block was not set; setChunkBlocks folds this result into its own
        // return value.
        return false;
    }

    /**
     * Returns a platform-independent representation of the block type at the given
     * coordinates (e.g. {@code "minecraft:oak_log"}), or {@code null} when unknown.
     */
    default String getBlockState(String worldName, int x, int y, int z) {
        return null;
    }

    /**
     * Returns {@code true} when the block at the given position can be replaced freely
     * (e.g. grass, flowers, leaves, snow layers, air). Returns {@code true} by default so custom
     * implementations keep the existing free-placement behaviour.
     */
    default boolean isReplaceable(String worldName, int x, int y, int z) {
        return true;
    }

    /**
     * Returns the surface Y coordinate for the given (x, z) column — useful for
     * placing structures on terrain. Returns {@code Integer.MIN_VALUE} when unknown,
     * in which case callers should fall back to the anchor Y.
     */
    default int getHighestBlockY(String worldName, int x, int z) {
        // Integer.MIN_VALUE is a sentinel, not a real height. Compare against it before doing any
        // arithmetic, because subtracting from it overflows.
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the minimum build/world height (Y) for the world, or {@code -64} when unknown.
     */
    default int getMinHeight(String worldName) {
        return -64;
    }

    /**
     * Returns whether the specified chunk is currently in memory/loaded.
     */
    default boolean isChunkLoaded(String worldName, int chunkX, int chunkZ) {
        // By default every chunk is reported as loaded, whether or not it exists.
        return true;
    }

    /**
     * Platform-independent chunk-data property access.
     */
    default String getChunkData(String worldName, int chunkX, int chunkZ, String key) {
        // Null means no value is stored. Under this default, null is also what updateChunkData
        // passes to its updater.
        return null;
    }

    /**
     * Writes are discarded by default, so a later getChunkData call still returns its default
     * null.
     */
    default void setChunkData(String worldName, int chunkX, int chunkZ, String key, String data) {
        // no-op by default
    }

    default void updateChunkData(String worldName, int chunkX, int chunkZ, String key, UnaryOperator<String> updater) {
        // Read, transform, write back: the updater receives whatever getChunkData returns (null
        // when nothing is stored), and its result, null included, goes straight to setChunkData.
        String current = getChunkData(worldName, chunkX, chunkZ, key);
        String updated = updater.apply(current);
        setChunkData(worldName, chunkX, chunkZ, key, updated);
    }

    /**
     * Send a plain-text message to a connected player by UUID.
     *
     * @param playerId  the target player's UUID
     * @param message   the message to send
     * @param error     whether the message reports an error
     */
    default void sendMessage(UUID playerId, String message, boolean error) {
        // no-op by default
    }

    /**
     * @return the server DataVersion. Defaults to 3578 on platforms that do not override this method.
     */
    default int getDataVersion() {
        return 3578;
    }

    default Logger logger() {
        // All implementations that keep this default share the logger name "ServerAccessor". It is
        // separate from the target of the abstract log methods.
        return Logger.getLogger("ServerAccessor");
    }

    /**
     * Bulk-set multiple blocks within a chunk. Default implementation falls back to
     * per-block {@link #setBlock} calls. Platform implementations may override with
     * a batch operation for performance.
     *
     * @param worldName the world containing the blocks
     * @param chunkX    the chunk X coordinate
     * @param chunkZ    the chunk Z coordinate
     * @param blocks    map of world-space block positions to Minecraft block state strings
     * @return {@code true} when every block was accepted for update
     */
    default boolean setChunkBlocks(String worldName, int chunkX, int chunkZ,
                                    Map<BlockPos3i, String> blocks) {
        // Null or empty input counts as success, since there is nothing to reject.
        if (blocks == null || blocks.isEmpty()) {
            return true;
        }
        boolean allOk = true;
        for (Map.Entry<BlockPos3i, String> entry : blocks.entrySet()) {
            BlockPos3i pos = entry.getKey();
            // &= does not short-circuit, so every entry is tried even after a failure. For
            // example, three blocks where the second setBlock returns false still make three
            // calls, and the method returns false. Chunk coordinates are not used by this default.
            allOk &= setBlock(worldName, pos.x(), pos.y(), pos.z(), entry.getValue());
        }
        return allOk;
    }

    /**
     * Resolve a command caller's live world (and best-effort location) from their UUID.
     *
     * <p>When unknown, return {@code null}.</p>
     */
    default CallerLocation resolveCallerLocation(UUID callerId) {
        return null;
    }

    /**
     * Clear all progress-bar indicators on connected clients.
     */
    default void clearProgressBars() {
        // no-op by default
    }

    /**
     * Re-declares the inherited default and forwards to CommandDispatchAccessor's implementation,
     * so implementers of ServerAccessor get that behaviour unless they override it.
     */
    @Override
    default void dispatchConsoleCommand(String command) {
        CommandDispatchAccessor.super.dispatchConsoleCommand(command);
    }

}
