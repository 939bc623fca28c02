/* Stand-in for Bukkit's org.bukkit.metadata.MetadataValue (host API for building and running the plug-in without a server). */
package org.bukkit.metadata;


public interface MetadataValue {
    Object value();
    boolean asBoolean();
}
