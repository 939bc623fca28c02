/* Stand-in for Bukkit's org.bukkit.Keyed (host API for building and running the plug-in without a server). */
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
