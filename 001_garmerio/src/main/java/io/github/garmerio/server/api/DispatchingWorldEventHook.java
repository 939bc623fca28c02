/*
 * Keeps one copy-on-write listener list per world-event kind. Each on* method appends a handler
 * and returns a closer that removes it, and the matching fire* method passes one context object to
 * every handler in registration order. A fire loop walks a snapshot of its list, so a handler that
 * subscribes or closes while events are being fired does not change the loop already running. Any
 * Throwable from a handler is dropped and the loop moves on to the next handler. hasSubscribers
 * reports whether any of the eight lists is non-empty.
 */
package io.github.garmerio.server.api;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Thread-safe dispatching implementation of {@link WorldEventHook} that
 * fans out world-event payloads to registered listeners. Exceptions
 * thrown by a listener are swallowed so the remaining listeners still run.
 */
public class DispatchingWorldEventHook implements WorldEventHook {

    /**
     * Each list is written only by its on* method and the closer that method returns, and read
     * only by the matching fire* method. CopyOnWriteArrayList copies the array on every add or
     * remove, so iteration needs no lock.
     */
    private final CopyOnWriteArrayList<Consumer<PlayerInteractBlockContext>> interactHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<BlockBreakContext>> blockBreakHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<LeavesDecayContext>> leavesDecayHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<ChunkLoadContext>> chunkLoadHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<SaplingGrowContext>> saplingGrowHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerBedEnterContext>> bedEnterHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<PlayerBedLeaveContext>> bedLeaveHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<WorldTimeSkipContext>> timeSkipHandlers = new CopyOnWriteArrayList<>();

    @Override
    public AutoCloseable onPlayerInteractBlock(Consumer<PlayerInteractBlockContext> handler) {
        // Rejecting null here means the fire loops never have to check for a null handler.
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        interactHandlers.add(handler);
        // The closer removes by equality and takes only the first match. If one handler instance
        // is registered twice, each of its two closers removes one copy, and closing the same
        // closer again after both are gone does nothing.
        return () -> interactHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onBlockBreak(Consumer<BlockBreakContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        blockBreakHandlers.add(handler);
        return () -> blockBreakHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onLeavesDecay(Consumer<LeavesDecayContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        leavesDecayHandlers.add(handler);
        return () -> leavesDecayHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onChunkLoad(Consumer<ChunkLoadContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        chunkLoadHandlers.add(handler);
        return () -> chunkLoadHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onSaplingGrow(Consumer<SaplingGrowContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        saplingGrowHandlers.add(handler);
        return () -> saplingGrowHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onPlayerBedEnter(Consumer<PlayerBedEnterContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        bedEnterHandlers.add(handler);
        return () -> bedEnterHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onPlayerBedLeave(Consumer<PlayerBedLeaveContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        bedLeaveHandlers.add(handler);
        return () -> bedLeaveHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onWorldTimeSkip(Consumer<WorldTimeSkipContext> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        timeSkipHandlers.add(handler);
        return () -> timeSkipHandlers.remove(handler);
    }

    public void firePlayerInteractBlock(PlayerInteractBlockContext context) {
        // A null context is ignored, so handlers never receive null.
        if (context == null) return;
        for (Consumer<PlayerInteractBlockContext> h : interactHandlers) {
            // The same context instance goes to every handler, so state one handler sets on it,
            // such as a cancel flag, is visible to later handlers and to the caller after the
            // method returns. A throwing handler does not stop the handlers after it.
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    /**
     * Follows the same null-skip, snapshot-iterate and swallow pattern as firePlayerInteractBlock.
     */
    public void fireBlockBreak(BlockBreakContext context) {
        if (context == null) return;
        for (Consumer<BlockBreakContext> h : blockBreakHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    public void fireLeavesDecay(LeavesDecayContext context) {
        if (context == null) return;
        for (Consumer<LeavesDecayContext> h : leavesDecayHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    public void fireChunkLoad(ChunkLoadContext context) {
        if (context == null) return;
        for (Consumer<ChunkLoadContext> h : chunkLoadHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    /**
     * Handlers run in the order they subscribed, because add appends to the end of the list.
     */
    public void fireSaplingGrow(SaplingGrowContext context) {
        if (context == null) return;
        for (Consumer<SaplingGrowContext> h : saplingGrowHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    public void firePlayerBedEnter(PlayerBedEnterContext context) {
        if (context == null) return;
        for (Consumer<PlayerBedEnterContext> h : bedEnterHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    public void firePlayerBedLeave(PlayerBedLeaveContext context) {
        if (context == null) return;
        for (Consumer<PlayerBedLeaveContext> h : bedLeaveHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    /**
     * With no subscribers the loop body never runs and the call returns at once.
     */
    public void fireWorldTimeSkip(WorldTimeSkipContext context) {
        if (context == null) return;
        for (Consumer<WorldTimeSkipContext> h : timeSkipHandlers) {
            try { h.accept(context); } catch (Throwable ignored) { }
        }
    }

    /**
     * Lets a caller skip building context objects when nothing listens. The result can go stale at
     * once if another thread subscribes or closes right after the check.
     */
    public boolean hasSubscribers() {
        return !interactHandlers.isEmpty()
            || !blockBreakHandlers.isEmpty()
            || !leavesDecayHandlers.isEmpty()
            || !chunkLoadHandlers.isEmpty()
            || !saplingGrowHandlers.isEmpty()
            || !bedEnterHandlers.isEmpty()
            || !bedLeaveHandlers.isEmpty()
            || !timeSkipHandlers.isEmpty();
    }
}
