/*
 * Singleton WorldEventHook that accepts subscriptions and never calls them, because it has no fire
 * methods. Each on* method rejects a null handler with the same IllegalArgumentException that
 * DispatchingWorldEventHook throws, so callers see one contract whichever hook they get. Every
 * subscription returns the same shared closer, and closing it any number of times does nothing.
 */
package io.github.garmerio.server.api;

import java.util.function.Consumer;

/**
 * No-op world-event hook. Subscriptions only validate the handler and
 * return a closer that does nothing, so callers can use the same
 * lifecycle calls across all platforms without conditionals.
 */
public final class NoopWorldEventHook implements WorldEventHook {

    /**
     * The only instance, since the constructor is private.
     */
    public static final NoopWorldEventHook INSTANCE = new NoopWorldEventHook();

    /**
     * A single lambda shared by all subscriptions. Every returned handle is the same object, so
     * handles cannot be compared to tell subscriptions apart.
     */
    private static final AutoCloseable NOOP_SUBSCRIPTION = () -> {
        // no-op: this hook does not actually wire up platform event sources
    };

    private NoopWorldEventHook() {
    }

    @Override
    public AutoCloseable onPlayerInteractBlock(Consumer<PlayerInteractBlockContext> handler) {
        // The handler is never stored, but checking it still makes a caller's null bug fail here
        // on every platform.
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onBlockBreak(Consumer<BlockBreakContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onLeavesDecay(Consumer<LeavesDecayContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onChunkLoad(Consumer<ChunkLoadContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onSaplingGrow(Consumer<SaplingGrowContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onPlayerBedEnter(Consumer<PlayerBedEnterContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onPlayerBedLeave(Consumer<PlayerBedLeaveContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }

    @Override
    public AutoCloseable onWorldTimeSkip(Consumer<WorldTimeSkipContext> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        return NOOP_SUBSCRIPTION;
    }
}
