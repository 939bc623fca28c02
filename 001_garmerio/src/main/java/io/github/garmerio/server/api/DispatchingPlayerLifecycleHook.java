/*
 * Keeps one copy-on-write handler list for joins and one for quits, in the manner of
 * DispatchingWorldEventHook: on* appends and returns a closer that removes the handler, fire*
 * passes the player's UUID to every handler in registration order and drops what a handler throws.
 */
package io.github.garmerio.server.api;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Thread-safe dispatching {@link PlayerLifecycleHook} that platforms fire on join and quit. */
public class DispatchingPlayerLifecycleHook implements PlayerLifecycleHook {
    private final CopyOnWriteArrayList<Consumer<UUID>> joinHandlers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Consumer<UUID>> quitHandlers = new CopyOnWriteArrayList<>();

    @Override
    public AutoCloseable onPlayerJoin(Consumer<UUID> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        joinHandlers.add(handler);
        return () -> joinHandlers.remove(handler);
    }

    @Override
    public AutoCloseable onPlayerQuit(Consumer<UUID> handler) {
        if (handler == null) throw new IllegalArgumentException("handler must not be null");
        quitHandlers.add(handler);
        return () -> quitHandlers.remove(handler);
    }

    public void fireJoin(UUID uuid) {
        fire(joinHandlers, uuid);
    }

    public void fireQuit(UUID uuid) {
        fire(quitHandlers, uuid);
    }

    public boolean hasSubscribers() {
        return !joinHandlers.isEmpty() || !quitHandlers.isEmpty();
    }

    private static void fire(CopyOnWriteArrayList<Consumer<UUID>> handlers, UUID uuid) {
        if (uuid == null) return;
        for (Consumer<UUID> h : handlers) {
            try { h.accept(uuid); } catch (Throwable ignored) { }
        }
    }
}
