// Stand-in for Minecraft's ServerLevel under its intermediary name (Fabric mappings). Every instance
// is a Mojang-named net.minecraft.server.level.ServerLevel, which extends this class, so a level the
// Mojang-named code holds can be handed to the intermediary-named code as is.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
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

    /** sendParticles to one player */
    public boolean method_14166(class_3222 player, class_2394 particle, boolean force, double x, double y, double z,
                                int count, double dx, double dy, double dz, double speed) {
        return self().sendParticles((ServerPlayer) player, (ParticleOptions) particle, force, false, x, y, z, count, dx, dy, dz, speed);
    }

    /** sendParticles to players nearby */
    public int method_14199(class_2394 particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return self().sendParticles((ParticleOptions) particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** playSound */
    public void method_43128(Player except, double x, double y, double z, class_3414 sound, class_3419 source, float volume, float pitch) {
        playSound(except, x, y, z, (SoundEvent) sound, (SoundSource) source, volume, pitch);
    }

    /** addFreshEntity */
    public boolean method_8649(Entity entity) { return addFreshEntity(entity); }

    /** broadcastEntityEvent */
    public void method_8421(Entity entity, byte event) { broadcastEntityEvent(entity, event); }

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
