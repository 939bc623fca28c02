/* Stand-in for bStats' org.bstats.charts.CustomChart (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

public abstract class CustomChart {
    private final String chartId;

    protected CustomChart(String chartId) {
        if (chartId == null) throw new IllegalArgumentException("chartId must not be null");
        this.chartId = chartId;
    }

    public String getChartId() { return chartId; }

    /** The chart's current value, or null when there is none to report. */
    public abstract Object getValue() throws Exception;
}
