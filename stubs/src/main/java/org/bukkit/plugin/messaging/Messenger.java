/* Stand-in for Bukkit's org.bukkit.plugin.messaging.Messenger (host API for building and running the plug-in without a server). */
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/** Registered plugin channels; incoming messages reach the listeners of their channel. */
public class Messenger {
    private final Map<String, Set<Plugin>> outgoing = new ConcurrentHashMap<>();
    private final Map<String, Map<PluginMessageListener, Plugin>> incoming = new ConcurrentHashMap<>();

    private static void validate(String channel) {
        // A channel name without a colon, such as the legacy BungeeCord, is rejected here, whereas
        // Bukkit maps BungeeCord to bungeecord:main.
        if (channel == null || channel.length() > 64 || channel.indexOf(':') <= 0) {
            throw new IllegalArgumentException("Channel must be 'namespace:name' (max 64 chars): " + channel);
        }
    }

    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        validate(channel);
        outgoing.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        if (s != null) s.remove(plugin);
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        for (Set<Plugin> s : outgoing.values()) s.remove(plugin);
    }

    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        validate(channel);
        incoming.computeIfAbsent(channel, k -> new ConcurrentHashMap<>()).put(listener, plugin);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        Map<PluginMessageListener, Plugin> m = incoming.get(channel);
        // The plugin argument is ignored, so the listener is removed from the channel whichever
        // plugin registered it.
        if (m != null) m.remove(listener);
    }

    public void unregisterIncomingPluginChannel(Plugin plugin) {
        for (Map<PluginMessageListener, Plugin> m : incoming.values()) m.values().removeIf(p -> p == plugin);
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> s = outgoing.get(channel);
        return s != null && s.contains(plugin);
    }
}
