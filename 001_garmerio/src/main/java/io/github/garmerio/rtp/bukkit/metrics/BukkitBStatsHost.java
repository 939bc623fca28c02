/*
 * bStats on Bukkit: the bStats Metrics of the plug-in and its custom charts.
 */
package io.github.garmerio.rtp.bukkit.metrics;

import io.github.garmerio.rtp.common.metrics.bstats.RtpBStats;

import java.util.concurrent.Callable;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;
import org.bukkit.plugin.java.JavaPlugin;

/** {@link RtpBStats.Host} over bStats for Bukkit. */
public final class BukkitBStatsHost implements RtpBStats.Host {
    private final JavaPlugin plugin;
    private Metrics metrics;

    public BukkitBStatsHost(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void start(int serviceId) {
        metrics = new Metrics(plugin, serviceId);
    }

    @Override
    public void addSimplePie(String chartId, Callable<String> value) {
        metrics.addCustomChart(new SimplePie(chartId, value));
    }

    @Override
    public void addSingleLineChart(String chartId, Callable<Integer> value) {
        metrics.addCustomChart(new SingleLineChart(chartId, value));
    }

    @Override
    public void shutdown() {
        if (metrics != null) metrics.shutdown();
    }
}
