/*
 * Tells whether a Bukkit server is running in this process, so code that may also run in plain
 * tests or tools can skip Bukkit lookups when there is none.
 */
package io.github.garmerio.rtp.bukkitplatform.tools;

import org.bukkit.Bukkit;

/** Bukkit server presence. */
public final class BukkitServers {
    private BukkitServers() {
    }

    /** True when no Bukkit server is set (or its API classes are not loadable). */
    public static boolean absent() {
        try {
            return Bukkit.getServer() == null;
        } catch (LinkageError e) {
            return true;
        }
    }
}
