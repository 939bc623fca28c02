/*
 * The paster a world starts with: it places a schematic's blocks through the world itself, and
 * reads no source on its own. A schematic source carries nothing to read yet (its members come
 * with the file loader), so no source is supported and a load fails.
 */
package io.github.garmerio.rtp.api.schematic;

import java.util.concurrent.CompletableFuture;

/** Default world paster. */
public class WorldBlockSchematicPaster implements SchematicPaster {
    @Override
    public CompletableFuture<LoadedSchematic> load(SchematicSource source) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException("no schematic reader for " + source));
    }

    @Override
    public boolean supports(SchematicSource source) {
        return false;
    }
}
