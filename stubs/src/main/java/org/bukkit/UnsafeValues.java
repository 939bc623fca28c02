/* Stand-in for Bukkit's org.bukkit.UnsafeValues (host API for building and running the plug-in without a server). */
package org.bukkit;

public class UnsafeValues {
    /** The data version of the game version the stand-in presents (1.21.4). */
    public int getDataVersion() { return 4189; }
}
