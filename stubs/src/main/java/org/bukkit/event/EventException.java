/* Stand-in for Bukkit's org.bukkit.event.EventException (host API for building and running the plug-in without a server). */
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
}
