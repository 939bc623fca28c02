/* Stand-in for Bukkit's org.bukkit.event.world.WorldLoadEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.world;

import org.bukkit.World;

public class WorldLoadEvent extends WorldEvent {
    public WorldLoadEvent(World world) { super(world); }
}
