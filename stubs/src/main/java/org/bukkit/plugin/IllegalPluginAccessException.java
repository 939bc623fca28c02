/* Stand-in for Bukkit's org.bukkit.plugin.IllegalPluginAccessException (host API for building and running the plug-in without a server). */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
