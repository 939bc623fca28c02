/*
 * A landing prepared by a region: the world, the column, the feet height found for it and the
 * chunk reservation that keeps its chunks loaded until it is used (null for a landing kept
 * without chunks). toLocation gives the world position with that reservation attached.
 */
package io.github.garmerio.rtp.common.selection.region;

import io.github.garmerio.rtp.api.world.ChunkReservation;
import io.github.garmerio.rtp.api.world.RTPCoords;
import io.github.garmerio.rtp.api.world.RTPWorld;

public record RTPLocation(RTPWorld<?> world, RTPCoords coords, int y, ChunkReservation reservation) {
    public io.github.garmerio.rtp.api.world.RTPLocation toLocation() {
        io.github.garmerio.rtp.api.world.RTPLocation location =
                new io.github.garmerio.rtp.api.world.RTPLocation(world, coords.x(), y, coords.z());
        location.setReservation(reservation);
        return location;
    }
}
