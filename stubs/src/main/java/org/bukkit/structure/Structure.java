/* Stand-in for Bukkit's org.bukkit.structure.Structure (host API for building and running the plug-in without a
 * server): blocks captured from a box of a world (fill) and placed elsewhere (place), mirrored then rotated about
 * the origin corner as the game does; integrity below 1 leaves blocks out at random. */
package org.bukkit.structure;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.Vector;

public class Structure {
    private record Entry(int x, int y, int z, BlockData data) {}

    private final List<Entry> blocks = new ArrayList<>();
    private Vector size = new Vector(0, 0, 0);

    public Vector getSize() { return size.clone(); }

    /** Captures the box between the corners (inclusive), air included. */
    public void fill(Location corner1, Location corner2, boolean includeEntities) {
        if (corner1.getWorld() != corner2.getWorld()) throw new IllegalArgumentException("Corners must be in the same world");
        int x0 = Math.min(corner1.getBlockX(), corner2.getBlockX()), x1 = Math.max(corner1.getBlockX(), corner2.getBlockX());
        int y0 = Math.min(corner1.getBlockY(), corner2.getBlockY()), y1 = Math.max(corner1.getBlockY(), corner2.getBlockY());
        int z0 = Math.min(corner1.getBlockZ(), corner2.getBlockZ()), z1 = Math.max(corner1.getBlockZ(), corner2.getBlockZ());
        blocks.clear();
        World w = corner1.getWorld();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) blocks.add(new Entry(x - x0, y - y0, z - z0, w.getBlockAt(x, y, z).getBlockData()));
        size = new Vector(x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1);
    }

    public void place(Location location, boolean includeEntities, StructureRotation rotation, Mirror mirror,
                      int palette, float integrity, Random random) {
        if (integrity < 0 || integrity > 1) throw new IllegalArgumentException("Integrity must be between 0 and 1 inclusive");
        World w = location.getWorld();
        for (Entry e : blocks) {
            if (integrity < 1 && random.nextFloat() > integrity) continue;
            int x = e.x, z = e.z;
            if (mirror == Mirror.LEFT_RIGHT) z = -z;
            else if (mirror == Mirror.FRONT_BACK) x = -x;
            int rx = x, rz = z;
            switch (rotation) {
                case CLOCKWISE_90 -> { rx = -z; rz = x; }
                case CLOCKWISE_180 -> { rx = -x; rz = -z; }
                case COUNTERCLOCKWISE_90 -> { rx = z; rz = -x; }
                default -> { }
            }
            w.getBlockAt(location.getBlockX() + rx, location.getBlockY() + e.y, location.getBlockZ() + rz).setBlockData(e.data, false);
        }
    }
}
