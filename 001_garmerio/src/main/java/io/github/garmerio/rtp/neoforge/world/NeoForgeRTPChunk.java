/*
 * A loaded NeoForge chunk as the teleport core sees it: block ids read from the chunk itself
 * (upper-cased, e.g. MINECRAFT:STONE), loaded while its level still has it, and pinned or let go
 * through its world's force-load tickets.
 */
package io.github.garmerio.rtp.neoforge.world;

import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NeoForgeRTPChunk extends RTPChunk<LevelChunk> {

    private final NeoForgeRTPWorld world;
    private final int cx;
    private final int cz;

    NeoForgeRTPChunk(LevelChunk chunk, NeoForgeRTPWorld world) {
        super(chunk);
        this.world = world;
        this.cx = chunk.getPos().x();
        this.cz = chunk.getPos().z();
    }

    @Override
    public int x() {
        return cx;
    }

    @Override
    public int z() {
        return cz;
    }

    @Override
    public RTPWorld<?> getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(cx, cz);
    }

    @Override
    public void keep(boolean keep) {
        if (keep) world.keepChunkAt(cx, cz);
        else world.forgetChunkAt(cx, cz);
    }

    @Override
    public void unload() {
        keep(false);
    }

    @Override
    public String materialNameAt(int x, int y, int z) {
        BlockPos pos = new BlockPos((cx << 4) + (x & 15), y, (cz << 4) + (z & 15));
        return BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(pos).getBlock()).toString().toUpperCase(Locale.ROOT);
    }
}
