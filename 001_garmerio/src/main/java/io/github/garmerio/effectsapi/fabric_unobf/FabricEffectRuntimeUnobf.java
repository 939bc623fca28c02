/*
 * The running server the Fabric effects act on: bound by the server accessor on the first server
 * tick, unbound (null) when the server stops.
 */
package io.github.garmerio.effectsapi.fabric_unobf;

import net.minecraft.server.MinecraftServer;

/** Live server of the Fabric effects. */
public final class FabricEffectRuntimeUnobf {
    private static volatile MinecraftServer server;

    private FabricEffectRuntimeUnobf() {
    }

    public static MinecraftServer server() {
        return server;
    }

    public static void bindServer(MinecraftServer value) {
        server = value;
    }
}
