/* Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask (host API for building and running the plug-in without a server). */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
