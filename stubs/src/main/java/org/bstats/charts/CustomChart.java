/* Stand-in for bStats' org.bstats.charts.CustomChart (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

public abstract class CustomChart {
    protected CustomChart(String chartId) {
        if (chartId == null) throw new IllegalArgumentException("chartId must not be null");
    }
}
