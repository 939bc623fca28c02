/* Stand-in for Bukkit's org.bukkit.plugin.RegisteredListener (host API for building and running the plug-in without a server). */
package org.bukkit.plugin;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class RegisteredListener {
    private final Listener listener;
    private final EventPriority priority;
    private final Plugin plugin;
    private final EventExecutor executor;
    private final boolean ignoreCancelled;
    private final Class<? extends Event> eventClass;

    public RegisteredListener(Class<? extends Event> eventClass, Listener listener, EventExecutor executor,
                              EventPriority priority, Plugin plugin, boolean ignoreCancelled) {
        this.eventClass = eventClass;
        this.listener = listener;
        this.priority = priority;
        this.plugin = plugin;
        this.executor = executor;
        this.ignoreCancelled = ignoreCancelled;
    }

    public Plugin getPlugin() { return plugin; }
    public EventPriority getPriority() { return priority; }
    /** Stand-in: the event class the handler takes. */
    public Class<? extends Event> getEventClass() { return eventClass; }

    public void callEvent(Event event) throws EventException {
        // This stub drops events that are not of the handler's class here, while Bukkit's
        // callEvent leaves that check to the executor.
        if (!eventClass.isInstance(event)) return;
        if (event instanceof Cancellable c && c.isCancelled() && ignoreCancelled) return;
        executor.execute(listener, event);
    }
}
