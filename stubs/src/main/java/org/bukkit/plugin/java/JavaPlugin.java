/* Stand-in for Bukkit's org.bukkit.plugin.java.JavaPlugin (host API for building and running the plug-in without a
 * server): a plugin's base, initialised by the PluginClassLoader that loaded its class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader loader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        loader.initialize(this);
    }

    protected JavaPlugin(PluginDescriptionFile description, File dataFolder, File file) {
        // Unlike Bukkit, which throws IllegalStateException here when a PluginClassLoader loaded
        // the class, this constructor accepts a class from any class loader.
        init(description, dataFolder, file, getClass().getClassLoader());
    }

    /**
     * The class loader argument is ignored here, whereas Bukkit keeps it for the plugin.
     */
    final void init(PluginDescriptionFile description, File dataFolder, File file, ClassLoader classLoader) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return isEnabled; }
    @Override public final String getName() { return description.getName(); }

    @Override public Logger getLogger() {
        if (logger == null) logger = new PluginLogger(this);
        return logger;
    }

    /** Sets the flag first, then calls onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (isEnabled == enabled) return;
        isEnabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    /** The plugin.yml command of this plugin with that name or alias. */
    public PluginCommand getCommand(String name) {
        // The name is looked up exactly as given, while Bukkit lowercases it before both lookups.
        PluginCommand c = Bukkit.getServer().getPluginCommand(name);
        if (c == null || c.getPlugin() != this) c = Bukkit.getServer().getPluginCommand(getName().toLowerCase() + ":" + name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    @Override public String toString() { return description.getFullName(); }
}
