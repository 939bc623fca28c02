/*
 * Loads schematics for placement and says which sources it can read.
 */
package io.github.garmerio.rtp.api.schematic;

import java.util.concurrent.CompletableFuture;

/** Schematic loader/paster used by a world. */
public interface SchematicPaster {
    CompletableFuture<LoadedSchematic> load(SchematicSource source);

    boolean supports(SchematicSource source);
}
