/* Stand-in for Bukkit's org.bukkit.plugin.PluginManager (host API for building and running the plug-in without a
 * server): the loaded plugins, their enabling and disabling, the registered permissions, and the event bus that
 * calls @EventHandler methods by priority (respecting ignoreCancelled). */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    // ---- plugins

    public synchronized Plugin getPlugin(String name) { return plugins.get(name.replace(' ', '_')); }

    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    /** Stand-in: adds a plugin the host loaded (its permissions are registered). */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().replace(' ', '_'), plugin);
        for (Permission p : plugin.getDescription().getPermissions()) {
            // A permission name already registered is skipped silently; the server registers
            // plugin permissions on enable and logs a warning for a taken name.
            if (getPermission(p.getName()) == null) addPermission(p);
        }
    }

    /** Registers the plugin.yml commands, then enables (JavaPlugin: isEnabled true, then onEnable). */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        List<Command> cmds = new ArrayList<>();
        plugin.getDescription().getCommands().forEach((name, props) -> {
            PluginCommand c = new PluginCommand(name, plugin);
            if (props.get("description") != null) c.setDescription(props.get("description").toString());
            if (props.get("usage") != null) c.setUsage(props.get("usage").toString());
            if (props.get("permission") != null) c.setPermission(props.get("permission").toString());
            if (props.get("permission-message") != null) c.setPermissionMessage(props.get("permission-message").toString());
            Object a = props.get("aliases");
            if (a instanceof List<?> l) c.setAliases(l.stream().map(String::valueOf).toList());
            else if (a != null) c.setAliases(List.of(a.toString()));
            cmds.add(c);
        });
        if (!cmds.isEmpty()) Bukkit.getServer().getCommandMap().registerAll(plugin.getName(), cmds);
        Bukkit.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        // No PluginEnableEvent is called after enabling, unlike Bukkit.
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then the plugin's tasks, listeners, services and channels are dropped. */
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            Bukkit.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            // No PluginDisableEvent is called, where Bukkit calls one before onDisable.
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable ex) {
                Bukkit.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName()
                        + " (Is it up to date?)", ex);
            }
        }
        // This cleanup runs even for a plugin that is not enabled; Bukkit does it only for an
        // enabled plugin.
        Bukkit.getServer().getTaskEngine().cancelTasks(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        unregisterAll(plugin);
        Bukkit.getMessenger().unregisterIncomingPluginChannel(plugin);
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(plugin);
        for (org.bukkit.World world : Bukkit.getWorlds()) world.removePluginChunkTickets(plugin);
    }

    public void disablePlugins() {
        List<Plugin> l;
        synchronized (this) { l = new ArrayList<>(plugins.values()); }
        java.util.Collections.reverse(l);
        for (Plugin p : l) disablePlugin(p);
    }

    // ---- events

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Declared methods of every superclass are searched, so private handlers inherited from a
        // superclass register here; Bukkit takes the public methods plus only the listener class's
        // own declared methods.
        Set<Method> methods = new java.util.LinkedHashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            methods.addAll(List.of(c.getDeclaredMethods()));
        }
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            m.setAccessible(true);
            EventExecutor exec = (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new EventException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new EventException(ex);
                }
            };
            listeners.add(new RegisteredListener(type, listener, exec, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    public void unregisterAll(Plugin plugin) { listeners.removeIf(r -> r.getPlugin() == plugin); }

    /** Event classes that keep their own handler list in Bukkit: handlers of their superclasses do not get them. */
    private static final List<Class<? extends Event>> OWN_HANDLER_LISTS = List.of(org.bukkit.event.player.PlayerTeleportEvent.class);

    /** The handlers that take events of this class, in priority order. */
    public HandlerList getHandlerList(Class<? extends Event> eventClass) {
        HandlerList h = new HandlerList();
        for (RegisteredListener r : listeners) if (reaches(r.getEventClass(), eventClass)) h.register(r);
        return h;
    }

    /**
     * Bukkit puts a handler on the handler list of the nearest class declaring getHandlerList and
     * fails with IllegalPluginAccessException if none has one; here any subclass event reaches a
     * superclass handler except those under OWN_HANDLER_LISTS.
     */
    private static boolean reaches(Class<?> registered, Class<?> eventClass) {
        if (!registered.isAssignableFrom(eventClass)) return false;
        for (Class<?> own : OWN_HANDLER_LISTS) if (own.isAssignableFrom(eventClass) && !own.isAssignableFrom(registered)) return false;
        return true;
    }

    /** Calls every matching handler, lowest priority first; a handler's exception is logged, not thrown. */
    public void callEvent(Event event) {
        boolean primary = Bukkit.isPrimaryThread();
        if (event.isAsynchronous() && primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener r : getHandlerList(event.getClass()).getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException && ex.getCause() != null ? ex.getCause() : ex;
                Bukkit.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.getPlugin().getDescription().getFullName(), cause);
            }
        }
    }

    // ---- permissions

    public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public void addPermission(Permission perm) {
        if (permissions.putIfAbsent(perm.getName(), perm) != null) {
            throw new IllegalArgumentException("The permission " + perm.getName() + " is already defined!");
        }
    }

    public void removePermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }

    public Collection<Permission> getPermissions() { return List.copyOf(permissions.values()); }
}
