/* Stand-in for Bukkit's org.bukkit.plugin.InvalidDescriptionException (host API for building and running the plug-in without a server). */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }

    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
