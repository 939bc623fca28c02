/*
 * Adapts a chunk to the RTPChunk API from one of two sources chosen at construction: a live
 * class_2791 held in the base class together with its class_3218, or a decoded AnvilChunkView.
 * Every query branches on whether anvilView is set. The Anvil path reads block and biome ids from
 * the view using local 0–15 coordinates, while the live path rebuilds a world-space class_2338 and
 * resolves the block id through the class_7923 registry. Pinning and unloading go through the
 * RTPWorld looked up by worldId at call time, and are skipped for Anvil-backed chunks.
 */
package io.github.garmerio.rtp.fabric.world;

import io.github.garmerio.anvil.AnvilChunkView;
import io.github.garmerio.anvil.PaletteIdentifierNormalizer;
import io.github.garmerio.rtp.api.world.RTPChunk;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Fabric {@link RTPChunk} wrapper. Backed by either a loaded
 * {@link net.minecraft.class_3218 ServerLevel} chunk (the live path) or a decoded
 * {@link AnvilChunkView} (the region-file path).
 *
 * <p>A loaded chunk uses {@link net.minecraft.class_2791#method_8320} for
 * block-state queries and {@link net.minecraft.class_3218#method_14178()} for the
 * load check. An Anvil-backed chunk is read straight from the decoded section
 * view, so {@link #materialNameAt} / {@link #isLoaded} never touch the server heap.
 */
public final class FabricRTPChunk extends RTPChunk<class_2791> {
    /**
     * Set only by the live constructor; always null on the Anvil path.
     */
    @Nullable
    private final class_3218 level;
    /**
     * Resolved to a world on every getWorld call rather than held as a reference.
     */
    private final UUID worldId;
    /**
     * Chunk coordinates. On the live path they come from the chunk's method_12004 position; on the
     * Anvil path the caller supplies them.
     */
    private final int cx;
    private final int cz;

    /** Non-null when this chunk was decoded from a region file. */
    @Nullable private final AnvilChunkView anvilView;
    /** Block ids reconciled as unsafe for this chunk, or {@code null}. */
    @Nullable private final java.util.Set<String> reconciledUnsafe;

    /** Live-chunk wrapper — reads the loaded {@link net.minecraft.class_2791}. */
    public FabricRTPChunk(class_2791 chunk, class_3218 level, UUID worldId) {
        super(chunk);
        this.level = level;
        this.worldId = worldId;
        class_1923 pos = chunk.method_12004();
        this.cx = pos.field_9181;
        this.cz = pos.field_9180;
        this.anvilView = null;
        this.reconciledUnsafe = null;
    }

    /** Anvil-backed wrapper — reads the decoded {@link AnvilChunkView}. */
    public FabricRTPChunk(AnvilChunkView view, int cx, int cz, UUID worldId,
                          @Nullable java.util.Set<String> reconciledUnsafe) {
        // The inherited chunk stays null here, so only the anvilView checks keep Anvil queries off
        // the live-chunk code.
        super(null);
        // A non-null anvilView is the only thing that marks the Anvil path, so a null view would
        // leave a wrapper that looks live but has no chunk.
        if (view == null) throw new IllegalArgumentException("AnvilChunkView must be non-null for Anvil-backed chunks");
        this.level = null;
        this.worldId = worldId;
        this.cx = cx;
        this.cz = cz;
        this.anvilView = view;
        this.reconciledUnsafe = reconciledUnsafe;
    }

    public boolean isAnvilBacked() { return anvilView != null; }

    /**
     * Only a decoded chunk carries its own block data and needs no server to answer queries.
     */
    @Override
    public boolean isSelfContained() { return anvilView != null; }

    @Override
    public int x() { return cx; }

    @Override
    public int z() { return cz; }

    @Override
    public RTPWorld<?> getWorld() {
        if (RTPRuntime.serverAccessor() == null) return null;
        return RTPRuntime.serverAccessor().getRTPWorld(worldId);
    }

    @Override
    public boolean isLoaded() {
        // This holds even if the server has the same coordinates loaded, because the view is not
        // linked to them.
        if (anvilView != null) return false; // not server-loaded
        // Any failure during the load check is reported as not loaded.
        try {
            return level != null && level.method_14178().method_12123(cx, cz);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void keep(boolean keep) {
        if (anvilView != null) return; // can't pin a chunk we never loaded
        RTPWorld<?> w = getWorld();
        // Null when there is no server accessor or the world id is unknown, and then nothing is
        // pinned or released.
        if (w == null) return;
        if (keep) w.keepChunkAt(cx, cz);
        else w.forgetChunkAt(cx, cz);
    }

    @Override
    public void unload() {
        // This only releases the pin through forgetChunkAt and does not unload the chunk directly.
        keep(false);
    }

    @Override
    public String materialNameAt(int x, int y, int z) {
        if (anvilView != null) {
            // Masking with 0xF accepts either world or local coordinates, e.g. x = -3 gives 13. A
            // null id from the view is reported as AIR.
            String id = anvilView.blockIdAt(x & 0xF, y, z & 0xF);
            return id != null ? id.toUpperCase(java.util.Locale.ROOT) : "AIR";
        }
        // A missing live chunk yields an empty string, not AIR.
        if (chunk == null) return "";
        try {
            // Rebuilds the world position from the chunk origin, e.g. cx = 2 and x = 37 gives 32 +
            // 5 = 37, and x = 5 gives the same 37.
            class_2680 state = chunk.method_8320(new class_2338((cx << 4) + (x & 0xF), y, (cz << 4) + (z & 0xF)));
            class_2248 block = state.method_26204();
            class_2960 id = class_7923.field_41175.method_10221(block);
            // Upper-cased with Locale.ROOT so both paths return the same form, e.g.
            // minecraft:stone becomes MINECRAFT:STONE.
            return id.toString().toUpperCase(java.util.Locale.ROOT);
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public String getBiome(int x, int y, int z) {
        if (anvilView != null) {
            String id = anvilView.getBiomeAt(x & 0xF, y, z & 0xF);
            if (id != null) {
                // The normalized id is preferred. The raw id is returned when normalizing yields
                // null or empty, and a view with no biome falls through to the base class.
                String normalized = PaletteIdentifierNormalizer.normalize(id);
                return normalized != null && !normalized.isEmpty() ? normalized : id;
            }
        }
        return super.getBiome(x, y, z);
    }

    /**
     * The hosting {@link net.minecraft.class_3218}, or {@code null} for an
     * Anvil-backed chunk (which holds no server reference).
     */
    @Nullable
    public class_3218 level() {
        return level;
    }

}
