/*
 * A block position in an RTPWorld, optionally carrying the chunk reservation that keeps its chunks
 * loaded until the teleport uses it. Equality and hashing look at the world and the coordinates
 * only, so locations work as map keys whatever reservation they carry.
 */
package io.github.garmerio.rtp.api.world;

import java.util.Objects;

/** Block position in a world. */
public final class RTPLocation {
    private final RTPWorld<?> world;
    private final int x;
    private final int y;
    private final int z;
    private volatile ChunkReservation reservation;

    public RTPLocation(RTPWorld<?> world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public RTPWorld<?> world() {
        return world;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockZ() {
        return z;
    }

    /** The reservation holding this location's chunks, or null. */
    public ChunkReservation getReservation() {
        return reservation;
    }

    public void setReservation(ChunkReservation reservation) {
        this.reservation = reservation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RTPLocation other)) return false;
        return x == other.x && y == other.y && z == other.z && Objects.equals(world, other.world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "RTPLocation[" + (world == null ? "null" : world.name()) + "," + x + "," + y + "," + z + "]";
    }
}
