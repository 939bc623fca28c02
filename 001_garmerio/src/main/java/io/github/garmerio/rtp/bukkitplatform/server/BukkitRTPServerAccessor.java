/*
 * The core's server accessor on Bukkit, Paper and Folia: the Bukkit accessor plus the core's
 * wrappers. start binds the plug-in (events, effects) and sends out the log lines held since load.
 * Worlds are wrapped once each and kept while loaded (they hold the chunk ticket counts); players
 * are wrapped on each lookup. On a Folia server the wrappers are the Folia ones (FoliaRTPPlayer,
 * FoliaRTPWorld), elsewhere the Bukkit ones.
 */
package io.github.garmerio.rtp.bukkitplatform.server;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.bukkitplatform.entity.BukkitRTPPlayer;
import io.github.garmerio.rtp.bukkitplatform.world.BukkitRTPWorld;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.folia.entity.FoliaRTPPlayer;
import io.github.garmerio.rtp.folia.world.FoliaRTPWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** {@link RTPServerAccessor} for Bukkit-family servers. */
public class BukkitRTPServerAccessor extends BukkitPluginServerAccessor implements RTPServerAccessor {
    private final Map<UUID, BukkitRTPWorld> worlds = new ConcurrentHashMap<>();
    private final boolean folia = "folia".equals(getPlatform());

    @Override
    public void start(Object plugin) {
        bindPlugin((Plugin) plugin);
        RTPRuntime.flushPendingLogs();
    }

    @Override
    public Object plugin() {
        return plugin;
    }

    @Override
    public RTPPlayer getPlayer(UUID playerId) {
        Player p = playerId == null ? null : Bukkit.getPlayer(playerId);
        if (p == null) return null;
        return folia ? new FoliaRTPPlayer(p) : new BukkitRTPPlayer(p);
    }

    @Override
    public RTPWorld<?> getRTPWorld(UUID worldId) {
        World w = worldId == null ? null : Bukkit.getWorld(worldId);
        if (w == null) {
            if (worldId != null) worlds.remove(worldId);
            return null;
        }
        return worlds.computeIfAbsent(worldId, id -> folia ? new FoliaRTPWorld(w) : new BukkitRTPWorld(w));
    }

    @Override
    public List<RTPWorld<?>> getRTPWorlds() {
        List<RTPWorld<?>> out = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) out.add(getRTPWorld(w.getUID()));
        return out;
    }
}
