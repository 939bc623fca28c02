/*
 * Declares a holder for one current chunk classifier, set with bind, read with current and removed
 * with clear. The classifier answers ACCEPT, REJECT or UNKNOWN for a chunk given by world and
 * chunk coordinates. Batch classification falls back by default to one classify call per distinct
 * non-null coordinate, so a provider only has to implement the single-chunk method.
 */
package io.github.garmerio.rtp.api.hooks;

import io.github.garmerio.anvil.ChunkCoord;
import io.github.garmerio.rtp.api.annotations.PublicApi;
import io.github.garmerio.rtp.api.world.RTPWorld;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry for optional Anvil prefilter providers.
 *
 * <p>A provider inspects chunks (by world + coordinates) and can classify them as:
 * <ul>
 *     <li>{@link Provider.Decision#ACCEPT}: safe to use without further validation.</li>
 *     <li>{@link Provider.Decision#REJECT}: skip entirely.</li>
 *     <li>{@link Provider.Decision#UNKNOWN}: fall back to the normal validation.</li>
 * </ul>
 *
 * <p>Implementations should be:
 * <ul>
 *     <li>Thread-safe.</li>
 *     <li>Fast (ideally no per-call I/O).</li>
 *     <li>Non-throwing (or wrap throwables internally and return UNKNOWN).</li>
 * </ul>
 */
@PublicApi
public interface AnvilPrefilterRegistry {
    /** Bind a provider. */
    void bind(Provider provider);

    /** @return current provider */
    Provider current();

    /** Unbind any current provider. */
    void clear();

    interface Provider {
        enum Decision { ACCEPT, REJECT, UNKNOWN }

        /**
         * Classify a chunk.
         *
         * @param world world (RTPWorld wrapper)
         * @param chunkX chunk x
         * @param chunkZ chunk z
         * @return decision
         */
        Decision classify(RTPWorld world, int chunkX, int chunkZ);

        /**
         * Optional bulk classification hook.
         *
         * <p>Default implementation calls {@link #classify(RTPWorld, int, int)} per chunk,
         * skipping null entries and duplicates.
         *
         * @return map keyed by {@link ChunkCoord} -> decision
         */
        default Map<ChunkCoord, Decision> classifyBatch(RTPWorld world, List<ChunkCoord> chunks) {
            // LinkedHashMap keeps the entries in the order in which each coordinate first appears
            // in the input list.
            Map<ChunkCoord, Decision> out = new LinkedHashMap<>();
            for (ChunkCoord c : chunks) {
                if (c == null) continue;
                // computeIfAbsent calls classify only for a coordinate not yet in the map, relying
                // on ChunkCoord's equals and hashCode. For example, the list [A, B, A] classifies
                // A once and returns two entries.
                out.computeIfAbsent(c, unused -> classify(world, c.x(), c.z()));
            }
            return out;
        }
    }
}
