/*
 * The version adapter over the game's intermediary names (the Fabric mappings the world and
 * effect classes of this layer link against). Chunks load to full status on the server thread
 * (generated when missing), tickets are the level's forced chunks, commands run through the
 * server's command dispatcher with the console's or the player's source, and a teleport moves the
 * player across levels. The version string comes from whoever knows it (the server accessor).
 */
package io.github.garmerio.rtp.fabric.version;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Fabric version adapter on intermediary names. */
public final class IntermediaryVersionAdapter implements FabricVersionAdapter {
    private final Supplier<String> version;

    public IntermediaryVersionAdapter(Supplier<String> version) {
        this.version = version;
    }

    @Override
    public String mcVersion() {
        return version.get();
    }

    @Override
    public CompletableFuture<RTPChunkHandle> requestFullChunkAsync(RTPLevelHandle level, int cx, int cz) {
        class_3218 l = level.as(class_3218.class);
        if (l == null) return CompletableFuture.failedFuture(new IllegalArgumentException("not a level: " + level));
        return CompletableFuture.completedFuture(new RTPChunkHandle(l.method_8497(cx, cz)));
    }

    @Override
    public CompletableFuture<Void> applyTicket(RTPLevelHandle level, int cx, int cz) {
        return forced(level, cx, cz, true);
    }

    @Override
    public CompletableFuture<Void> releaseTicket(RTPLevelHandle level, int cx, int cz) {
        return forced(level, cx, cz, false);
    }

    private static CompletableFuture<Void> forced(RTPLevelHandle level, int cx, int cz, boolean forced) {
        class_3218 l = level.as(class_3218.class);
        if (l == null) return CompletableFuture.failedFuture(new IllegalArgumentException("not a level: " + level));
        l.method_17988(cx, cz, forced);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public boolean dispatchConsoleCommand(MinecraftServer server, String command) {
        if (server == null) return false;
        server.method_3734().method_44252(server.method_3739(), command);
        return true;
    }

    @Override
    public boolean dispatchPlayerCommand(class_3222 player, String command) {
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) return false;
        server.method_3734().method_44252(player.method_5671(), command);
        return true;
    }

    @Override
    public boolean teleport(class_3222 player, class_3218 level, double x, double y, double z, float yaw, float pitch) {
        player.method_14251(level, x, y, z, yaw, pitch);
        return true;
    }
}
