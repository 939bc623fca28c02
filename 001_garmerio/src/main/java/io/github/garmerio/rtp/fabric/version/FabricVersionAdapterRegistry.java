/*
 * Holds the version adapter the mod installed at start (null before that and after stop).
 */
package io.github.garmerio.rtp.fabric.version;

/** The installed Fabric version adapter. */
public final class FabricVersionAdapterRegistry {
    private static volatile FabricVersionAdapter adapter;

    private FabricVersionAdapterRegistry() {
    }

    public static FabricVersionAdapter peek() {
        return adapter;
    }

    public static void install(FabricVersionAdapter value) {
        adapter = value;
    }
}
