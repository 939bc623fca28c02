/* Stand-in for Bukkit's org.bukkit.event.world.TimeSkipEvent (host API for building and running the plug-in without a server). */
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

public class TimeSkipEvent extends WorldEvent implements Cancellable {
    public enum SkipReason { COMMAND, CUSTOM, NIGHT_SKIP }

    private final SkipReason skipReason;
    private long skipAmount;
    private boolean cancel;

    public TimeSkipEvent(World world, SkipReason skipReason, long skipAmount) {
        super(world);
        this.skipReason = skipReason;
        this.skipAmount = skipAmount;
    }

    public SkipReason getSkipReason() { return skipReason; }
    /**
     * No setter here, while Bukkit's setSkipAmount lets a listener change the skip.
     */
    public long getSkipAmount() { return skipAmount; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean c) { cancel = c; }
}
