/*
 * Decides whether a player's teleport request leaves this server through the network queue or is
 * served by the local queue. LOCAL_ONLY keeps every request local, which is standalone behaviour.
 */
package io.github.garmerio.rtp.api.network;

import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;

/** Routing decision for teleport commands in network mode. */
@PublicApi
@FunctionalInterface
public interface NetworkCommandHook {

    /** Every request stays on this server. */
    NetworkCommandHook LOCAL_ONLY = sender -> false;

    /** Whether the request of {@code sender} goes to the network queue. */
    boolean routesToNetwork(RTPCommandSender sender);
}
