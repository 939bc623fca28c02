/* Stand-in for bStats' org.bstats.charts.SingleLineChart (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

import java.util.concurrent.Callable;

public class SingleLineChart extends CustomChart {
    public SingleLineChart(String chartId, Callable<Integer> callable) {
        super(chartId);
    }
}
