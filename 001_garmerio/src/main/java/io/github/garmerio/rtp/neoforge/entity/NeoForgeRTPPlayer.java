/*
 * A NeoForge server player as the teleport core sees it. Permissions are the accessor's (ops.json
 * rules, or a permission library when one answers); no permission set can be listed, so
 * getEffectivePermissions is empty. Messages and progress bars go through the accessor, teleports
 * and commands run on the server thread. A teleport hands the landing to its world (which lets go
 * of the reservation), runs the preteleport effect groups, lands on the block's centre keeping the
 * player's facing, clears the fall distance and runs the postteleport effect groups. The view distance is not known per player here (-1).
 */
package io.github.garmerio.rtp.neoforge.entity;

import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.rtp.api.entity.RTPCommandSender;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.commands.SenderTimings;
import io.github.garmerio.rtp.common.effects.EffectGroups;
import io.github.garmerio.rtp.neoforge.v26_1_R1.server.NeoForgeModServerAccessor;
import io.github.garmerio.rtp.neoforge.world.NeoForgeRTPWorld;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class NeoForgeRTPPlayer implements RTPPlayer {

    private final ServerPlayer player;
    private final NeoForgeModServerAccessor accessor;
    private final Predicate<String> permissions;

    public NeoForgeRTPPlayer(ServerPlayer player, NeoForgeModServerAccessor accessor, Predicate<String> permissions) {
        this.player = player;
        this.accessor = accessor;
        this.permissions = permissions;
    }

    @Override
    public UUID uuid() {
        return player.getUUID();
    }

    @Override
    public String name() {
        return player.getScoreboardName();
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.test(permission);
    }

    @Override
    public Set<String> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public void sendMessage(String message) {
        accessor.sendMessage(player.getUUID(), message, false);
    }

    @Override
    public long cooldown() {
        return SenderTimings.cooldownMillis(this);
    }

    @Override
    public long delay() {
        return SenderTimings.delayMillis(this);
    }

    /** Runs the command as this player; "[player]" stands for the given player's name. */
    @Override
    public void performCommand(RTPPlayer target, String command) {
        String line = command.replace("[player]", (target != null ? target : this).name());
        MinecraftServer server = player.getServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line));
    }

    @Override
    public Object getLiveSender() {
        return isOnline() ? player : null;
    }

    @Override
    public RTPCommandSender clone() {
        return new NeoForgeRTPPlayer(player, accessor, permissions);
    }

    @Override
    public CompletableFuture<Boolean> setLocation(RTPLocation to) {
        if (!(to.world() instanceof NeoForgeRTPWorld world) || !isOnline()) {
            if (to.getReservation() != null) to.getReservation().close();
            return CompletableFuture.completedFuture(false);
        }
        return player.getServer().submit(() -> {
            world.platform(to);
            EffectGroups.run(EffectStage.PRETELEPORT, this);
            player.teleportTo(world.level(), to.x() + .5, to.y(), to.z() + .5, player.getYRot(), player.getXRot());
            player.resetFallDistance();
            EffectGroups.run(EffectStage.POSTTELEPORT, this);
            return true;
        });
    }

    @Override
    public RTPLocation getLocation() {
        return new RTPLocation(accessor.getRTPWorld(player.level()), player.getBlockX(), player.getBlockY(), player.getBlockZ());
    }

    @Override
    public boolean isOnline() {
        return !player.hasDisconnected() && !player.isRemoved();
    }

    @Override
    public void setRespawnLocation(RTPLocation to) {
        if (!(to.world() instanceof NeoForgeRTPWorld world)) return;
        player.getServer().execute(() -> player.setRespawnPosition(world.level().dimension(),
                new BlockPos(to.x(), to.y(), to.z()), player.getYRot(), true, false));
    }

    /** The block the server has there (which is what the client sees unless sent otherwise). */
    @Override
    public String getClientBlock(RTPLocation location) {
        if (!(location.world() instanceof NeoForgeRTPWorld world)) return null;
        ServerLevel level = world.level();
        if (!level.hasChunk(location.x() >> 4, location.z() >> 4)) return null;
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(location.x(), location.y(), location.z())).getBlock()).toString();
    }

    /** Client-only block views are not sent on this platform. */
    @Override
    public void sendClientBlockChange(RTPLocation location, String blockData) {
    }

    @Override
    public void sendClientBlockChanges(Map<RTPLocation, String> changes) {
    }

    @Override
    public void showProgressBar(String id, String title, double progress) {
        accessor.showBossBar(player.getUUID(), id, title, progress);
    }

    @Override
    public void clearProgressBar(String id) {
        accessor.clearBossBar(player.getUUID(), id);
    }

    @Override
    public int getViewDistance() {
        return -1;
    }

    @Override
    public void setViewDistance(int viewDistance) {
    }

    @Override
    public int getSendViewDistance() {
        return -1;
    }

    @Override
    public void setSendViewDistance(int viewDistance) {
    }
}
