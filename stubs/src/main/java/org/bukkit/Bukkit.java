/* Stand-in for Bukkit's org.bukkit.Bukkit (host API for building and running the plug-in without a server): static
 * access to the one stand-in Server, as the real facade gives access to the running server. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static void setServer(Server s) {
        // Accepts null to clear the server and logs nothing, unlike Bukkit, which refuses any
        // second call and logs the running version.
        if (server != null && s != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        server = s;
    }

    public static String getVersion() { return server.getVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static int getViewDistance() { return server.getViewDistance(); }

    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }

    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }

    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static StructureManager getStructureManager() { return server.getStructureManager(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        return server.createBossBar(title, color, style, flags);
    }

    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }

    /** Paper/Folia. */
    public static boolean isGlobalTickThread() { return server.isGlobalTickThread(); }
    public static boolean isOwnedByCurrentRegion(World world, int chunkX, int chunkZ) { return server.isOwnedByCurrentRegion(world, chunkX, chunkZ); }
    public static boolean isOwnedByCurrentRegion(Location location) { return server.isOwnedByCurrentRegion(location); }
    public static boolean isOwnedByCurrentRegion(Entity entity) { return server.isOwnedByCurrentRegion(entity); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
}
