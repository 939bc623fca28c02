/*
 * The server accessor as the teleport core sees it: the shared ServerAccessor plus players and
 * worlds wrapped as RTPPlayer/RTPWorld, the RTP scheduler, and the start/stop hooks of the plug-in
 * or mod. The two-argument sendMessage sends a normal (non-error) message. By default the scheduler
 * is the runtime's, start and setupMapBinding do nothing, and releaseAllChunkTickets makes every
 * world drop the chunk tickets it holds.
 */
package io.github.garmerio.rtp.api.server;

import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.server.api.ServerAccessor;

import java.util.List;
import java.util.UUID;

/** Server accessor with the RTP-level wrappers. */
@PublicApi
public interface RTPServerAccessor extends ServerAccessor {

    /** Binds the accessor to the running plug-in or mod (the platform's plugin object). */
    default void start(Object plugin) {
    }

    /** The plug-in or mod object start bound, or null before start. */
    default Object plugin() {
        return null;
    }

    /** The online player with this id, or null. */
    RTPPlayer getPlayer(UUID playerId);

    /** The loaded world with this id, or null. */
    RTPWorld<?> getRTPWorld(UUID worldId);

    /** Every loaded world. */
    List<RTPWorld<?>> getRTPWorlds();

    default RTPScheduler getScheduler() {
        return RTPRuntime.scheduler();
    }

    /** Releases every chunk ticket the worlds hold (called on disable). */
    default void releaseAllChunkTickets() {
        List<RTPWorld<?>> worlds = getRTPWorlds();
        if (worlds == null) return;
        for (RTPWorld<?> world : worlds) {
            if (world != null) world.forgetChunks();
        }
    }

    /** Binds the map feed where the platform has one. */
    default void setupMapBinding() {
    }

    default void sendMessage(UUID playerId, String message) {
        sendMessage(playerId, message, false);
    }
}
