/*
 * Installs the Bukkit metrics binding as the core's (CoreMetrics): TPS (1, 5 and 15 minutes) and
 * MSPT as the server accessor reads them, the online player count and the player cap. On Folia the
 * binding also ticks per region: an entity-scheduler sampler, run every two seconds on the global
 * region under the plug-in named RTP, gives the sampled players, breaches and overruns of the
 * chunk cells around online players. uninstall stops the sampler and removes the binding when it
 * is still the installed one.
 */
package io.github.garmerio.rtp.bukkit.metrics;

import io.github.garmerio.metrics.api.MetricsBinding;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.metrics.CoreMetrics;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.folia.metrics.EntitySchedulerSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Chooses and installs the platform's metrics binding. */
public final class MetricsBindingDispatcher {
    private static volatile MetricsBinding installed;
    private static volatile EntitySchedulerSampler sampler;
    private static volatile ScheduledTask samplerTask;

    private MetricsBindingDispatcher() {
    }

    public static synchronized void install() {
        EntitySchedulerSampler regions = null;
        Plugin plugin = Bukkit.getPluginManager().getPlugin("RTP");
        if (isFolia() && plugin != null) {
            regions = new EntitySchedulerSampler(plugin, System::nanoTime, () -> {
                List<EntitySchedulerSampler.CellCoord> cells = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) {
                    Location l = p.getLocation();
                    cells.add(new EntitySchedulerSampler.CellCoord(l.getWorld().getUID(), l.getWorld(), l.getBlockX() >> 4, l.getBlockZ() >> 4));
                }
                return cells;
            });
            EntitySchedulerSampler round = regions;
            samplerTask = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> round.runRound(), 40L, 40L);
        }
        sampler = regions;
        installed = new BukkitBinding(regions);
        CoreMetrics.instance().setBinding(installed);
    }

    public static synchronized void uninstall() {
        if (samplerTask != null) samplerTask.cancel();
        if (sampler != null) sampler.shutdown();
        samplerTask = null;
        sampler = null;
        if (installed != null && CoreMetrics.instance().getBinding() == installed) CoreMetrics.instance().setBinding(null);
        installed = null;
    }

    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private record BukkitBinding(EntitySchedulerSampler regions) implements MetricsBinding {
        private static double tps(int ticks) {
            RTPServerAccessor accessor = RTPRuntime.serverAccessor();
            return accessor == null ? Double.NaN : accessor.getTPS(ticks);
        }

        @Override
        public double tps1m() {
            return tps(20);
        }

        @Override
        public double tps5m() {
            return tps(100);
        }

        @Override
        public double tps15m() {
            return tps(600);
        }

        @Override
        public double mspt() {
            RTPServerAccessor accessor = RTPRuntime.serverAccessor();
            return accessor == null ? Double.NaN : accessor.getMSPT();
        }

        @Override
        public int playerCount() {
            return Bukkit.getOnlinePlayers().size();
        }

        @Override
        public int softCap() {
            return Bukkit.getMaxPlayers();
        }

        @Override
        public boolean regionalTicking() {
            return regions != null;
        }

        @Override
        public int regionSampledPlayers(UUID worldId, int chunkX, int chunkZ) {
            return regions == null ? -1 : regions.sampledPopulation(worldId, chunkX, chunkZ);
        }

        @Override
        public boolean regionSamplerBreached(UUID worldId, int chunkX, int chunkZ) {
            return regions != null && regions.isCellBreached(worldId, chunkX, chunkZ);
        }

        @Override
        public long regionSamplerOverrunsTotal() {
            return regions == null ? 0 : regions.overrunsTotal();
        }
    }
}
