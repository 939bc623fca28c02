/*
 * Registers callbacks for player and world events; each registration returns an AutoCloseable that
 * ends the subscription. The five block, leaf-decay, chunk and sapling events must be implemented.
 * The bed and time-skip events have defaults that reject a null handler and return a close action
 * that does nothing, so where they are not overridden the handler is accepted but never called.
 */
package io.github.garmerio.server.api;

import java.util.function.Consumer;

/**
 * Optional hook for world-interaction events.
 */
public interface WorldEventHook {
    /**
     * @return subscription closeable.
     */
    AutoCloseable onPlayerInteractBlock(Consumer<PlayerInteractBlockContext> handler);

    /**
     * @return subscription closeable.
     */
    AutoCloseable onBlockBreak(Consumer<BlockBreakContext> handler);

    /**
     * @return subscription closeable.
     */
    AutoCloseable onLeavesDecay(Consumer<LeavesDecayContext> handler);

    /**
     * @return subscription closeable.
     */
    AutoCloseable onChunkLoad(Consumer<ChunkLoadContext> handler);

    /**
     * @return subscription closeable.
     */
    AutoCloseable onSaplingGrow(Consumer<SaplingGrowContext> handler);

    /**
     * Register a callback fired when a player enters a bed.
     *
     * @param handler callback invoked with {@link PlayerBedEnterContext} when a player sleeps
     * @return closeable that unregisters the callback; never {@code null}
     */
    default AutoCloseable onPlayerBedEnter(Consumer<PlayerBedEnterContext> handler) {
        // Null is rejected even in the default, so callers get the same IllegalArgumentException
        // whether or not the platform supports the event.
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        // The handler is not stored, so it is never called, and closing the result has no effect.
        return () -> { };
    }

    /**
     * Register a callback fired when a player leaves a bed.
     *
     * @param handler callback invoked with {@link PlayerBedLeaveContext} when a player wakes
     * @return closeable that unregisters the callback; never {@code null}
     */
    default AutoCloseable onPlayerBedLeave(Consumer<PlayerBedLeaveContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return () -> { };
    }

    /**
     * Register a callback fired when a world's time is skipped.
     *
     * <p>Platforms that support cancellation may honour {@link WorldTimeSkipContext#cancel()};
     * elsewhere the event is observer-only.</p>
     *
     * @param handler callback invoked with {@link WorldTimeSkipContext} when a time skip occurs
     * @return closeable that unregisters the callback; never {@code null}
     */
    default AutoCloseable onWorldTimeSkip(Consumer<WorldTimeSkipContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return () -> { };
    }
}
