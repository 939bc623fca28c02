/* Stand-in for Bukkit's org.bukkit.command.CommandException (host API for building and running the plug-in without a server). */
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) { super(message); }

    public CommandException(String message, Throwable cause) { super(message, cause); }
}
