/* Stand-in for Bukkit's org.bukkit.block.data.BlockData (host API for building and running the plug-in without a server). */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    /** "minecraft:name[state=value,...]". */
    String getAsString();

    BlockData clone();

    /** Same material and the same states. */
    boolean matches(BlockData data);
}
