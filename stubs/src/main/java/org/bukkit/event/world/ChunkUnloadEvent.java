/* Stand-in for Bukkit's org.bukkit.event.world.ChunkUnloadEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent extends ChunkEvent {
    public ChunkUnloadEvent(Chunk chunk) { super(chunk); }
}
