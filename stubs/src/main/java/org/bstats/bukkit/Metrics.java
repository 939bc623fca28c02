/* Stand-in for bStats' org.bstats.bukkit.Metrics (a metrics library, for building and running the plug-in without
 * it): holds the plugin's custom charts. It sends nothing anywhere: the stand-in has no bStats service. */
package org.bstats.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bstats.charts.CustomChart;
import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    private final List<CustomChart> charts = new CopyOnWriteArrayList<>();
    private volatile boolean shutdown;

    public Metrics(JavaPlugin plugin, int serviceId) {
    }

    public void addCustomChart(CustomChart chart) { charts.add(chart); }

    public void shutdown() { shutdown = true; }
}
