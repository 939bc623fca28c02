/*
 * Read-only view of a decoded schematic. It gives the dimensions, plus an optional block palette,
 * per-block palette indices, block entities and a paste offset.
 */
package io.github.garmerio.rtp.api.schematic;

import java.util.Collections;
import java.util.List;

public interface LoadedSchematic {
    SchematicSource source();

    int width();

    int height();

    int length();

    default List<String> palette() {
        return Collections.emptyList();
    }

    /**
     * A return of -1 means no palette entry, which is the default when an implementation keeps no
     * block data.
     */
    default int paletteIndexAt(int x, int y, int z) {
        return -1;
    }

    default List<BlockEntityData> blockEntities() {
        return Collections.emptyList();
    }

    default int offsetX() {
        return 0;
    }

    default int offsetY() {
        return 0;
    }

    default int offsetZ() {
        return 0;
    }
}
