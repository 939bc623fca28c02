/*
 * What the Fabric layer asks of the Minecraft version it runs on: the version string, full chunk
 * loads and force-load tickets on a level, and running a command or a teleport for the console or
 * a player. Levels and chunks travel as handles so the callers need not link the version's types.
 * The chunk and ticket calls are made on the server thread; a false answer from the command and
 * teleport calls means "not done here", and the caller then takes its own fallback.
 */
package io.github.garmerio.rtp.fabric.version;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Per-version carrier for the Fabric layer. */
public interface FabricVersionAdapter {
    String mcVersion();

    /** Loads the chunk to full status; completes with its handle. */
    CompletableFuture<RTPChunkHandle> requestFullChunkAsync(RTPLevelHandle level, int cx, int cz);

    /** Keeps the chunk loaded until {@link #releaseTicket}. */
    CompletableFuture<Void> applyTicket(RTPLevelHandle level, int cx, int cz);

    CompletableFuture<Void> releaseTicket(RTPLevelHandle level, int cx, int cz);

    boolean dispatchConsoleCommand(MinecraftServer server, String command);

    boolean dispatchPlayerCommand(class_3222 player, String command);

    boolean teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch);
}
