/* Stand-in for bStats' org.bstats.bukkit.Metrics (a metrics library, for building and running the plug-in without
 * it): holds the plugin's service id and custom charts and reads their values on request. It sends nothing
 * anywhere: the stand-in has no bStats service. */
package org.bstats.bukkit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bstats.charts.CustomChart;
import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {
    private final JavaPlugin plugin;
    private final int serviceId;
    private final List<CustomChart> charts = new CopyOnWriteArrayList<>();
    private volatile boolean shutdown;

    public Metrics(JavaPlugin plugin, int serviceId) {
        this.plugin = plugin;
        this.serviceId = serviceId;
    }

    public void addCustomChart(CustomChart chart) { charts.add(chart); }

    public void shutdown() { shutdown = true; }

    /** Stand-in: the service id given. */
    public int getServiceId() { return serviceId; }

    /** Stand-in: whether shutdown was called. */
    public boolean isShutdown() { return shutdown; }

    /** Stand-in: each chart's current value (charts without one, or failing, are left out). */
    public Map<String, Object> collectChartValues() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (CustomChart c : charts) {
            try {
                Object v = c.getValue();
                if (v != null) out.put(c.getChartId(), v);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to get data for custom chart with id " + c.getChartId(), e);
            }
        }
        return out;
    }
}
