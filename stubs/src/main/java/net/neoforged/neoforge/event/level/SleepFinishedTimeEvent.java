// Stand-in for NeoForge's SleepFinishedTimeEvent: every player slept and the night is to be skipped
// (cancellable, as the project's code cancels it).
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class SleepFinishedTimeEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime) { this.level = level; }

    public ServerLevel getLevel() { return level; }
}
