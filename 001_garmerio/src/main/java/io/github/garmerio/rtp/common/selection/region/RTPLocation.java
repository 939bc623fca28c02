/*
 * A landing prepared by a region: the world, the column, the feet height found for it and the
 * chunk reservation that keeps its chunks loaded until it is used (null for a landing kept
 * without chunks).
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.api.world.RTPWorld;

public record RTPLocation(RTPWorld<?> world, RTPCoords coords, int y, ChunkReservation reservation) {
}
