/* Stand-in for Bukkit's org.bukkit.metadata.FixedMetadataValue (host API for building and running the plug-in without a server). */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    private Number num() {
        if (value instanceof Number n) return n;
        if (value instanceof Boolean b) return b ? 1 : 0;
        try {
            return value == null ? 0 : Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override public Object value() { return value; }
    @Override public int asInt() { return num().intValue(); }
    @Override public float asFloat() { return num().floatValue(); }
    @Override public double asDouble() { return num().doubleValue(); }
    @Override public long asLong() { return num().longValue(); }
    @Override public short asShort() { return num().shortValue(); }
    @Override public byte asByte() { return num().byteValue(); }
    @Override public boolean asBoolean() {
        if (value instanceof Boolean b) return b;
        if (value instanceof Number n) return n.intValue() != 0;
        return value instanceof String s && Boolean.parseBoolean(s);
    }
    @Override public String asString() { return value == null ? "" : value.toString(); }
    @Override public Plugin getOwningPlugin() { return owningPlugin; }
    @Override public void invalidate() {}
}
