// Stand-in for Minecraft's Level: dimension identity and the block, fluid, entity and sound access
// the code uses (the server level implements it).
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.class_1937;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level extends class_1937 {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    /**
     * Always false in this stub, where the game's level carries a flag that is true on the client.
     */
    public boolean isClientSide() { return false; }
    public int getMinY() { return dimensionType.minY(); }
    /** The highest block y (inclusive). */
    public int getMaxY() { return dimensionType.minY() + dimensionType.height() - 1; }
    /**
     * Returns the same fixed RegistryAccess.BUILTIN for every level, where the game's level hands
     * out its server's registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public abstract MinecraftServer getServer();
    public abstract BlockState getBlockState(BlockPos pos);
    public abstract boolean setBlock(BlockPos pos, BlockState state, int flags);
    public abstract int getHeight(Heightmap.Types type, int x, int z);
    public abstract Holder<Biome> getBiome(BlockPos pos);
    public abstract boolean hasChunk(int chunkX, int chunkZ);
    public abstract boolean addFreshEntity(Entity entity);
    public abstract void broadcastEntityEvent(Entity entity, byte event);
    public abstract <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter);
    public abstract void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch);
    public abstract boolean isRaining();
    public abstract boolean isThundering();
    /** Daytime in a dimension whose time runs: a bed refuses sleep then. */
    public abstract boolean isBrightOutside();

    /**
     * There is no build-height check here: the game gives an empty fluid outside the build height,
     * while this stub asks getBlockState.
     */
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
