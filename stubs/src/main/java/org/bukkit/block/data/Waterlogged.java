/* Stand-in for Bukkit's org.bukkit.block.data.Waterlogged (host API for building and running the plug-in without a server). */
package org.bukkit.block.data;

public interface Waterlogged extends BlockData {
    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
