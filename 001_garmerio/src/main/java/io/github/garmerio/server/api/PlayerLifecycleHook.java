/*
 * Join and quit subscriptions keyed by player UUID. Each returns its own handle, and closing that
 * handle ends only that subscription.
 */
package io.github.garmerio.server.api;

import java.util.UUID;
import java.util.function.Consumer;

public interface PlayerLifecycleHook {

    /**
     * Subscribe to player joins.
     *
     * @return an {@link AutoCloseable} that removes the subscription
     */
    AutoCloseable onPlayerJoin(Consumer<UUID> handler);

    /**
     * Subscribe to player quits.
     *
     * @return an {@link AutoCloseable} that removes the subscription
     */
    AutoCloseable onPlayerQuit(Consumer<UUID> handler);
}
