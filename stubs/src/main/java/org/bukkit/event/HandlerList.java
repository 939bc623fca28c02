/* Stand-in for Bukkit's org.bukkit.event.HandlerList (host API for building and running the plug-in without a
 * server): the registered handlers of one event class, in priority order. Events may keep their own static
 * instance as in Bukkit; the stand-in plugin manager keeps the one it dispatches from. */
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public void register(RegisteredListener l) {
        int i = 0;
        while (i < handlers.size() && handlers.get(i).getPriority().ordinal() <= l.getPriority().ordinal()) i++;
        handlers.add(i, l);
    }

    public RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }
}
