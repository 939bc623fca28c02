/* Stand-in for Bukkit's org.bukkit.metadata.Metadatable (host API for building and running the plug-in without a server). */
package org.bukkit.metadata;

import java.util.List;


public interface Metadatable {
    List<MetadataValue> getMetadata(String metadataKey);
}
