// Stand-in for Fabric API's ServerLifecycleEvents: server starting, started, stopping and stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/**
 * Only the four start and stop events are here; Fabric API's class also has data-pack reload
 * events, such as END_DATA_PACK_RELOAD, which this stub leaves out.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class, cs -> s -> {
        for (ServerStarting c : cs) c.onServerStarting(s);
    });
    public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class, cs -> s -> {
        for (ServerStarted c : cs) c.onServerStarted(s);
    });
    public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class, cs -> s -> {
        for (ServerStopping c : cs) c.onServerStopping(s);
    });
    public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class, cs -> s -> {
        for (ServerStopped c : cs) c.onServerStopped(s);
    });

    private ServerLifecycleEvents() { }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }
}
