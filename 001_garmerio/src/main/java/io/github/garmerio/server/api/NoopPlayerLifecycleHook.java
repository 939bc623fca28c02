/*
 * The lifecycle hook of a platform that fires no join or quit events: subscriptions are accepted
 * and never called.
 */
package io.github.garmerio.server.api;

import java.util.UUID;
import java.util.function.Consumer;

/** {@link PlayerLifecycleHook} that never fires. */
public final class NoopPlayerLifecycleHook implements PlayerLifecycleHook {
    public static final NoopPlayerLifecycleHook INSTANCE = new NoopPlayerLifecycleHook();

    private NoopPlayerLifecycleHook() {}

    @Override
    public AutoCloseable onPlayerJoin(Consumer<UUID> handler) {
        return () -> {};
    }

    @Override
    public AutoCloseable onPlayerQuit(Consumer<UUID> handler) {
        return () -> {};
    }
}
