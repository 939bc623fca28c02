// Stand-in for Minecraft's PlayerList: the online players and the operator list.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList(stubs.mc.Hooks.serverDir.resolve("ops.json").toFile());

    public PlayerList(MinecraftServer server) { this.server = server; }

    /**
     * This stub hands out a copy, while the game's getPlayers returns its live list.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public int getPlayerCount() { return players.size(); }
    public ServerOpList getOps() { return ops; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    /** Logs a player in at the world spawn of the overworld (the host's join). */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        var spawn = server.getSpawnPos();
        players.add(player);
        player.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
        level.addPlayer(player);
        broadcastSystemMessage(Component.literal(profile.name() + " joined the game"), false);
        return player;
    }

    /** Logs a player out (the host's quit). */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.level().removePlayer(player);
        player.disconnect();
        broadcastSystemMessage(Component.literal(player.getScoreboardName() + " left the game"), false);
    }
}
