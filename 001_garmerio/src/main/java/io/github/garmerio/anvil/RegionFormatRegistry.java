/*
 * Process-wide map from region file extension (".mca", ".lca", ".linear", ...) to the reader that
 * decodes it. ".mca" is bound to AnvilReader from the start; the other readers register themselves
 * (LcaRegionReader.register, LinearRegionReader.registerIfAvailable). Extensions are kept as
 * given, with their leading dot.
 */
package io.github.garmerio.anvil;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static registry of region readers by file extension; a later registration replaces an earlier
 * one for the same extension.
 */
public final class RegionFormatRegistry {
    private static final Map<String, RegionFileReader> READERS = new ConcurrentHashMap<>();

    static {
        READERS.put(".mca", AnvilReader.INSTANCE);
    }

    private RegionFormatRegistry() {
    }

    public static void register(String extension, RegionFileReader reader) {
        READERS.put(extension, reader);
    }

    public static boolean isRegistered(String extension) {
        return extension != null && READERS.containsKey(extension);
    }

    /** Returns null when nothing is registered for the extension. */
    public static RegionFileReader getReader(String extension) {
        return extension == null ? null : READERS.get(extension);
    }

    /** A snapshot of the registered extensions. */
    public static Set<String> getRegisteredExtensions() {
        return Set.copyOf(READERS.keySet());
    }
}
