/*
 * A world on a Folia server, the type FoliaRTPPlayer works with. It is the Bukkit world adapter:
 * its thread-bound steps already run where Folia wants them (ticket changes on the chunk's owning
 * region through the scheduler, chunk loads through the asynchronous chunk API, and the core reads
 * a chunk's blocks in a task scheduled on that chunk's region).
 */
package io.github.garmerio.rtp.folia.world;

import io.github.garmerio.rtp.bukkitplatform.world.BukkitRTPWorld;

import org.bukkit.World;

/** Folia {@link io.github.garmerio.rtp.api.world.RTPWorld}. */
public final class FoliaRTPWorld extends BukkitRTPWorld {
    public FoliaRTPWorld(World world) {
        super(world);
    }
}
