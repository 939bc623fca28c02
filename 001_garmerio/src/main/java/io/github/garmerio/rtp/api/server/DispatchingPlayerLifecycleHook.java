/*
 * Every method here only calls the shared superclass. The class exists so that the dispatcher also
 * satisfies this package's PlayerLifecycleHook, and adds no behaviour of its own.
 */
package io.github.garmerio.rtp.api.server;

import java.util.UUID;
import java.util.function.Consumer;

public class DispatchingPlayerLifecycleHook extends io.github.garmerio.server.api.DispatchingPlayerLifecycleHook implements PlayerLifecycleHook {
    /**
     * The AutoCloseable comes unchanged from the superclass, which decides what closing it does.
     */
    @Override
    public AutoCloseable onPlayerJoin(Consumer<UUID> handler) {
        return super.onPlayerJoin(handler);
    }

    @Override
    public AutoCloseable onPlayerQuit(Consumer<UUID> handler) {
        return super.onPlayerQuit(handler);
    }

    /**
     * The fire methods pass the player UUID on to the superclass for dispatch to registered
     * handlers.
     */
    @Override
    public void fireJoin(UUID uuid) {
        super.fireJoin(uuid);
    }

    @Override
    public void fireQuit(UUID uuid) {
        super.fireQuit(uuid);
    }

    @Override
    public boolean hasSubscribers() {
        return super.hasSubscribers();
    }
}
