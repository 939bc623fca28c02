/* Stand-in for Bukkit's org.bukkit.event.Event (host API for building and running the plug-in without a server). */
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public final boolean isAsynchronous() { return async; }
}
