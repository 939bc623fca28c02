/* Stand-in for Bukkit's org.bukkit.block.data.type.Leaves (host API for building and running the plug-in without a server). */
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Leaves extends Waterlogged {
    boolean isPersistent();

    void setPersistent(boolean persistent);

    int getDistance();

    void setDistance(int distance);
}
