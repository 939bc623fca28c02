// Stand-in for Minecraft's ServerLevel under its intermediary name (Fabric mappings). Every instance
// is a Mojang-named net.minecraft.server.level.ServerLevel, which extends this class, so a level the
// Mojang-named code holds can be handed to the intermediary-named code as is.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class class_3218 extends Level {
    protected class_3218(ResourceKey<Level> dimension, DimensionType type) { super(dimension, type); }

    private ServerLevel self() { return (ServerLevel) this; }

    /** dimension */
    @SuppressWarnings("unchecked")
    public class_5321<class_1937> method_27983() { return (class_5321<class_1937>) (Object) dimension(); }

    /** getServer */
    public MinecraftServer method_8503() { return getServer(); }

    /** getChunk(x, z): the chunk, loaded (generated) when needed */
    public class_2818 method_8497(int chunkX, int chunkZ) { return self().getChunk(chunkX, chunkZ); }

    /** getChunkSource */
    public class_3215 method_14178() { return self().getChunkSource(); }

    /** setBlock */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return setBlock(pos, (net.minecraft.world.level.block.state.BlockState) state, flags);
    }

    /** registryAccess */
    public RegistryAccess method_30349() { return registryAccess(); }

    /** setChunkForced */
    public boolean method_17988(int chunkX, int chunkZ, boolean forced) { return self().setChunkForced(chunkX, chunkZ, forced); }

    /** getForceLoadedChunks */
    public LongSet method_17984() { return self().getForceLoadedChunks(); }

    /** getBiome */
    @SuppressWarnings("unchecked")
    public class_6880<class_1959> method_23753(class_2338 pos) { return (class_6880<class_1959>) (Object) getBiome(pos); }

    /** the y above the highest block (exclusive top) */
    public int method_31600() { return getMaxY() + 1; }

    /** getMinY */
    public int method_31607() { return getMinY(); }

    /** getSeed */
    public long method_8412() { return self().getSeed(); }
}
