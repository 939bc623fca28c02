// Stand-in for Minecraft's ChunkPos: chunk coordinates.
package net.minecraft.world.level;

import net.minecraft.class_1923;

public final class ChunkPos extends class_1923 {
    public ChunkPos(int x, int z) { super(x, z); }

    public int x() { return field_9181; }
    public int z() { return field_9180; }
    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public long toLong() { return asLong(field_9181, field_9180); }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.field_9181 == field_9181 && p.field_9180 == field_9180; }
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
