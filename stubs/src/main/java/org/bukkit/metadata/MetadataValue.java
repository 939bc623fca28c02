/* Stand-in for Bukkit's org.bukkit.metadata.MetadataValue (host API for building and running the plug-in without a server). */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    float asFloat();
    double asDouble();
    long asLong();
    short asShort();
    byte asByte();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
    void invalidate();
}
