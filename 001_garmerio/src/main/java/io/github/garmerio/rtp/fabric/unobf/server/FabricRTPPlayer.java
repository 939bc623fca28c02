/*
 * A Fabric server player as the teleport core sees it. It keeps the player's id and name and looks
 * the live player up on the accessor's server at each call, so it still answers (as offline) once
 * the player has left. Permissions follow the accessor's mod rules (ops.json); a mod host keeps no
 * list of granted nodes, so the granted set is empty. Messages and progress bars (personal boss
 * bars) go through the accessor; commands run as the player, with [player] filled in. A teleport
 * runs on the server thread: the landing is prepared (RTPWorld.platform), then the player moves to
 * the block's centre keeping its facing, between the effect groups of the preteleport and the
 * postteleport stage (only the core's teleport moves a player through here), and the future
 * completes true. The server offers no client-side block views or per-player view distances
 * here: reads give null and -1, sends do nothing.
 */
package io.github.garmerio.rtp.fabric.unobf.server;

import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.commands.SenderTimings;
import io.github.garmerio.rtp.common.effects.EffectGroups;
import io.github.garmerio.rtp.fabric.world.FabricRTPWorld;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Fabric {@link RTPPlayer}. */
public final class FabricRTPPlayer implements RTPPlayer {
    private final FabricModServerAccessor accessor;
    private final UUID uuid;
    private final String name;

    FabricRTPPlayer(FabricModServerAccessor accessor, UUID uuid, String name) {
        this.accessor = accessor;
        this.uuid = uuid;
        this.name = name;
    }

    private ServerPlayer player() {
        MinecraftServer srv = accessor.server();
        ServerPlayer p = srv == null ? null : srv.getPlayerList().getPlayer(uuid);
        return p == null || p.hasDisconnected() ? null : p;
    }

    @Override public UUID uuid() { return uuid; }
    @Override public String name() { return name; }
    @Override public boolean hasPermission(String permission) { return accessor.permitted(uuid, permission); }
    @Override public Set<String> getEffectivePermissions() { return Set.of(); }
    @Override public void sendMessage(String message) { accessor.sendMessage(uuid, message, false); }
    @Override public long cooldown() { return SenderTimings.cooldownMillis(this); }
    @Override public long delay() { return SenderTimings.delayMillis(this); }
    @Override public Object getLiveSender() { return player(); }
    @Override public boolean isOnline() { return player() != null; }
    @Override public RTPCommandSender clone() { return new FabricRTPPlayer(accessor, uuid, name); }

    @Override
    public void performCommand(RTPPlayer player, String command) {
        ServerPlayer p = player();
        if (p == null || command == null) return;
        String line = command.replace("[player]", player != null ? player.name() : name);
        p.level().getServer().execute(() -> p.level().getServer().getCommands().performPrefixedCommand(p.createCommandSourceStack(), line));
    }

    @Override
    public CompletableFuture<Boolean> setLocation(RTPLocation to) {
        ServerPlayer p = player();
        if (p == null || !(to.world() instanceof FabricRTPWorld world) || !(world.level() instanceof ServerLevel level)) {
            if (to.getReservation() != null) to.getReservation().close();
            return CompletableFuture.completedFuture(false);
        }
        CompletableFuture<Boolean> moved = new CompletableFuture<>();
        level.getServer().execute(() -> {
            try {
                world.platform(to);
                EffectGroups.run(EffectStage.PRETELEPORT, this);
                p.teleportTo(level, to.x() + 0.5, to.y(), to.z() + 0.5, p.getYRot(), p.getXRot());
                EffectGroups.run(EffectStage.POSTTELEPORT, this);
                moved.complete(true);
            } catch (RuntimeException | LinkageError e) {
                RTP.log(Level.WARNING, "[RTP][Fabric] teleport of " + name + " failed", e);
                moved.complete(false);
            }
        });
        return moved;
    }

    @Override
    public RTPLocation getLocation() {
        ServerPlayer p = player();
        if (p == null) return null;
        return new RTPLocation(accessor.rtpWorld(p.level()), p.getBlockX(), p.getBlockY(), p.getBlockZ());
    }

    @Override
    public void setRespawnLocation(RTPLocation to) {
        ServerPlayer p = player();
        if (p == null || to == null || !(to.world() instanceof FabricRTPWorld world) || !(world.level() instanceof ServerLevel level)) return;
        p.setRespawnPosition(level.dimension(), new BlockPos(to.x(), to.y(), to.z()), p.getYRot(), true, false);
    }

    @Override public void showProgressBar(String id, String title, double progress) { accessor.showBossBar(uuid, id, title, progress); }
    @Override public void clearProgressBar(String id) { accessor.clearBossBar(uuid, id); }
    @Override public String getClientBlock(RTPLocation location) { return null; }
    @Override public void sendClientBlockChange(RTPLocation location, String blockData) { }
    @Override public void sendClientBlockChanges(Map<RTPLocation, String> changes) { }
    @Override public int getViewDistance() { return -1; }
    @Override public void setViewDistance(int viewDistance) { }
    @Override public int getSendViewDistance() { return -1; }
    @Override public void setSendViewDistance(int viewDistance) { }
}
