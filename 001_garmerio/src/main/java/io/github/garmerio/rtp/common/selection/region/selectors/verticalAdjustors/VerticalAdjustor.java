/*
 * Finds the height a player can stand at in one block column of a loaded chunk. E names the
 * adjustor's setting keys.
 */
package io.github.garmerio.rtp.common.selection.region.selectors.verticalAdjustors;

import io.github.garmerio.rtp.api.world.RTPChunk;

public interface VerticalAdjustor<E extends Enum<E>> {
    /**
     * Feet height of a safe spot in the column (x, z), chunk-local, or null when the column has
     * none.
     */
    Integer adjust(RTPChunk<?> chunk, int x, int z);
}
