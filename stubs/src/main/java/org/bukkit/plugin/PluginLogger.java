/* Stand-in for Bukkit's org.bukkit.plugin.PluginLogger (host API for building and running the plug-in without a server). */
package org.bukkit.plugin;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/** A plugin's logger: its records go to the server logger with "[Name] " in front; its level is the server's until set. */
public class PluginLogger extends Logger {
    private final String prefix;

    public PluginLogger(Plugin context) {
        super(context.getName(), null);
        String p = context.getDescription().getPrefix();
        prefix = "[" + (p != null ? p : context.getName()) + "] ";
        setParent(Bukkit.getServer() != null ? Bukkit.getServer().getLogger() : Logger.getLogger(""));
    }

    @Override public void log(LogRecord record) {
        record.setMessage(prefix + record.getMessage());
        super.log(record);
    }
}
