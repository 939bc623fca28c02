/*
 * Groups markers for one world under a non-blank id, with toggle, default-hidden and priority
 * settings for display. The constructor copies the marker list, so later changes by the caller
 * never show in the set.
 */
package io.github.garmerio.mapsapi.world3d;

import java.util.List;
import java.util.Objects;

public record WorldMapMarkerSet(
        String id,
        String label,
        String world,
        boolean toggleable,
        boolean defaultHidden,
        int priority,
        List<WorldMapMarker> markers
) {
    public WorldMapMarkerSet {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(markers, "markers");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        // List.copyOf also throws on a null marker; markers are not checked to belong to this
        // set's world.
        markers = List.copyOf(markers);
    }
}
