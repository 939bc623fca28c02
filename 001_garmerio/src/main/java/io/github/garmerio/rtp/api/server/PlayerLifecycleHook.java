/*
 * Redeclares the join and quit subscriptions of the shared hook interface under this package.
 */
package io.github.garmerio.rtp.api.server;

import java.util.UUID;
import java.util.function.Consumer;

public interface PlayerLifecycleHook extends io.github.garmerio.server.api.PlayerLifecycleHook {
    @Override
    AutoCloseable onPlayerJoin(Consumer<UUID> handler);

    @Override
    AutoCloseable onPlayerQuit(Consumer<UUID> handler);
}
