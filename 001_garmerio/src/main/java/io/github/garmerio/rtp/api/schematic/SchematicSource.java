/*
 * Where a schematic comes from: the file the loader reads.
 */
package io.github.garmerio.rtp.api.schematic;

import java.nio.file.Path;

public interface SchematicSource {
    Path path();
}
