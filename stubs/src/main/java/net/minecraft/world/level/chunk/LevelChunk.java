// Stand-in for Minecraft's LevelChunk: the generated columns of a chunk plus the blocks set since.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2818;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import stubs.mc.Terrain;

public class LevelChunk extends class_2818 {
    private final ServerLevel level;
    private final Terrain terrain;
    private final Terrain.Column[] columns = new Terrain.Column[256];
    private final Map<Long, BlockState> changed = new ConcurrentHashMap<>();
    private final int[] highestChanged = new int[256];

    public LevelChunk(ServerLevel level, Terrain terrain, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.terrain = terrain;
        for (int i = 0; i < 256; i++) columns[i] = terrain.column((pos.x() << 4) + (i & 15), (pos.z() << 4) + (i >> 4));
        Arrays.fill(highestChanged, Integer.MIN_VALUE);
    }

    private static long key(int lx, int y, int lz) { return ((long) y << 8) | (lz << 4) | lx; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int lx = pos.getX() & 15, lz = pos.getZ() & 15;
        BlockState set = changed.get(key(lx, pos.getY(), lz));
        return set != null ? set : terrain.blockAt(columns[lz << 4 | lx], pos.getY());
    }

    /** Sets a block; returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        int lx = pos.getX() & 15, lz = pos.getZ() & 15;
        // Only records the new state, with no neighbour updates, lighting, heightmap or block
        // entity changes as in the game.
        changed.put(key(lx, pos.getY(), lz), state);
        if (!state.isAir()) highestChanged[lz << 4 | lx] = Math.max(highestChanged[lz << 4 | lx], pos.getY());
        return old;
    }

    public String biomeAt(int x, int z) { return columns[(z & 15) << 4 | (x & 15)].biome; }

    /** The y just above the highest block of the given kind in a column (minY when there is none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int lx = x & 15, lz = z & 15;
        Terrain.Column column = columns[lz << 4 | lx];
        // Scans downward on each call from the higher of the terrain estimate and the highest
        // non-air block set, where the game reads a stored heightmap.
        int top = Math.min(level.getMaxY(), Math.max(terrain.topEstimate(column), highestChanged[lz << 4 | lx]));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = top; y >= level.getMinY(); y--) {
            BlockState state = getBlockState(pos.set(x, y, z));
            boolean counts = switch (type) {
                case WORLD_SURFACE -> !state.isAir();
                case MOTION_BLOCKING -> state.blocksMotion() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                        && !state.toString().endsWith("_leaves");
            };
            if (counts) return y + 1;
        }
        return level.getMinY();
    }
}
