// Stand-in for Minecraft's ServerPlayer: a connected player of the stand-in server. It moves between
// levels, receives messages and packets (printed by its connection), takes effects, gains and loses
// experience, dies and respawns, and keeps statistics. Between ticks the "client" falls to the ground
// and glides down while fall-flying.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Iterator;
import java.util.Map;
import net.minecraft.class_3222;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;

public class ServerPlayer extends class_3222 {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private long lastActionTime = Util.getMillis();
    private boolean disconnected;
    /**
     * Nothing here changes the mode, so isCreative and isSpectator always give false in this stub,
     * unlike the game, where a player's game mode can be switched.
     */
    private String gameMode = "survival";
    private ResourceKey<Level> respawnDimension;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private int deathTicks = -1;
    private int sentExperience;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
        this.sentExperience = experienceHash();
    }

    private int experienceHash() { return totalExperience * 31 + experienceLevel * 7 + Float.floatToIntBits(experienceProgress); }

    @Override public ServerLevel level() { return (ServerLevel) level; }
    public MinecraftServer getServer() { return server; }
    public ServerStatsCounter getStats() { return stats; }
    public void resetStat(Stat<?> stat) { stats.setValue(stat, 0); }
    public long getLastActionTime() { return lastActionTime; }
    public void resetLastActionTime() { lastActionTime = Util.getMillis(); }
    public boolean hasDisconnected() { return disconnected; }
    /** Marks the connection closed (the host calls this when the player quits). */
    public void disconnect() { disconnected = true; }
    @Override public boolean isCreative() { return gameMode.equals("creative"); }
    @Override public boolean isSpectator() { return gameMode.equals("spectator"); }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, position(), level(), server.getProfilePermissions(getGameProfile()),
                getScoreboardName(), getName(), server, this, false);
    }

    /** Moves the player, to another level when asked, and tells its client. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = level();
        if (target != from) {
            from.removePlayer(this);
            this.level = target;
            target.addPlayer(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        resetFallDistance();
        target.loadAround(x, z);
        connection.send(new ClientboundPlayerPositionPacket(target.dimension().identifier().toString(), x, y, z, yRot, xRot));
    }

    @Override
    public void teleportTo(double x, double y, double z) { teleportTo(level(), x, y, z, getYRot(), getXRot()); }

    @Override
    public boolean addEffect(MobEffectInstance effect) {
        super.addEffect(effect);
        connection.send(new ClientboundUpdateMobEffectPacket(getId(), effect));
        // This stub always returns true and always sends the update, while the game returns false
        // when the effect could not be applied or did not replace the current one.
        return true;
    }

    /**
     * The forced flag is ignored in this stub, whereas the game keeps it with the respawn point.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = pos == null ? null : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        if (sendMessage && pos != null) sendSystemMessage(Component.literal("Respawn point set"));
    }

    /** Dies: drops inventory and experience, announces the death, and respawns a second later. */
    @Override
    public void kill(ServerLevel level) {
        if (!isAlive()) return;
        setHealth(0);
        connection.send(new ClientboundSetHealthPacket(0));
        stats.increment(Stats.CUSTOM.get(Stats.DEATHS), 1);
        server.getPlayerList().broadcastSystemMessage(Component.literal(getScoreboardName() + " was killed"), false);
        // Everything is dropped regardless of the keepInventory game rule, which the game checks
        // before dropping.
        getInventory().dropAll();
        int xp = Math.min(experienceLevel * 7, 100);
        if (xp > 0) ExperienceOrb.award(level(), position(), xp);
        experienceLevel = 0;
        experienceProgress = 0;
        totalExperience = 0;
        stopFallFlying();
        activeEffects.clear();
        deathTicks = 0;
    }

    private void respawn() {
        ServerLevel target = respawnDimension != null ? server.getLevel(respawnDimension) : null;
        BlockPos pos = respawnPosition;
        if (target == null || pos == null) {
            target = server.overworld();
            pos = server.getSpawnPos();
        }
        setHealth(20);
        connection.send(new ClientboundGameEventPacket("respawn"));
        teleportTo(target, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, respawnAngle, 0);
    }

    /** One tick of the player: statistics, effects, experience bar, falling and gliding, respawn. */
    @Override
    public void tick() {
        syncIntermediaryFields();
        stats.increment(Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        if (!isSleeping()) stats.increment(Stats.CUSTOM.get(Stats.TIME_SINCE_REST), 1);
        for (Iterator<Map.Entry<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, MobEffectInstance>> it =
             activeEffects.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, MobEffectInstance> e = it.next();
            if (!e.getValue().tick()) {
                it.remove();
                connection.send(new ClientboundRemoveMobEffectPacket(getId(), e.getKey()));
            }
        }
        int exp = experienceHash();
        if (exp != sentExperience) {
            connection.send(new ClientboundSetExperiencePacket(experienceProgress, totalExperience, experienceLevel));
            sentExperience = exp;
        }
        // Respawn starts by itself after 20 ticks in this stub; in the game the server waits for
        // the client's respawn request.
        if (deathTicks >= 0) {
            if (++deathTicks >= 20) {
                deathTicks = -1;
                respawn();
            }
            return;
        }
        move();
    }

    private void move() {
        if (onGround() || isInWater() || isInLava()) {
            if (isFallFlying()) stopFallFlying();
            return;
        }
        double step = isFallFlying() ? 0.5 : 1.0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double target = y - step;
        for (int by = (int) Math.floor(y) - 1; by >= Math.floor(target) - 1 && by >= level.getMinY(); by--) {
            if (level.getBlockState(pos.set(getBlockX(), by, getBlockZ())).blocksMotion() && by + 1 > target) {
                target = by + 1;
                break;
            }
        }
        fallDistance += y - target;
        setPos(x, Math.max(target, level.getMinY()), z);
    }


    @Override public String describe() { return "player " + getScoreboardName(); }
}
