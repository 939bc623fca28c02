/* Stand-in for Bukkit's org.bukkit.event.world.WorldUnloadEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

public class WorldUnloadEvent extends WorldEvent implements Cancellable {
    private boolean cancel;

    public WorldUnloadEvent(World world) { super(world); }

    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean c) { cancel = c; }
}
