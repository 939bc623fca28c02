/*
 * Base for schematic pasters that read schematics from files. Loading, cache clearing, logging and
 * support checks all go to the shared SchematicFileLoader.
 */
package io.github.garmerio.rtp.api.schematic;

import io.github.garmerio.rtp.api.RTPAPI;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

public abstract class AbstractFileSchematicPaster implements SchematicPaster {
    /**
     * This is static and clears the shared loader cache, so it affects every paster, not just one
     * instance.
     */
    public static void clearCache() {
        SchematicFileLoader.clearCache();
    }

    @Override
    public CompletableFuture<LoadedSchematic> load(SchematicSource source) {
        // The accessor is passed as a supplier, so RTPAPI.serverAccessor is read when the loader
        // needs it, not when load is called.
        return SchematicFileLoader.load(source, () -> RTPAPI.serverAccessor);
    }

    protected static void logIfPossible(Level level, String message) {
        SchematicFileLoader.logIfPossible(level, message, () -> RTPAPI.serverAccessor);
    }

    protected static void logIfPossible(Level level, String message, Throwable error) {
        SchematicFileLoader.logIfPossible(level, message, error, () -> RTPAPI.serverAccessor);
    }

    @Override
    public boolean supports(SchematicSource source) {
        return SchematicFileLoader.supports(source);
    }
}
