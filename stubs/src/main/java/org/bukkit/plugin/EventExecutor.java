/* Stand-in for Bukkit's org.bukkit.plugin.EventExecutor (host API for building and running the plug-in without a server). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws EventException;
}
