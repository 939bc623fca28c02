/*
 * Chunk loads of the server, counted on the world's wrapper by origin: "generated" for new
 * chunks, "server" for chunks read from disk.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.bukkitplatform.world.BukkitRTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;

public final class OnChunkLoad implements Listener {
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) {
        RTPWorld<?> world = RTPRuntime.serverAccessor().getRTPWorld(event.getWorld().getUID());
        if (world instanceof BukkitRTPWorld w) w.chunkLoaded(event.isNewChunk());
    }
}
