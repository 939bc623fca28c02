/* Stand-in for bStats' org.bstats.charts.SingleLineChart (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

import java.util.concurrent.Callable;

public class SingleLineChart extends CustomChart {
    private final Callable<Integer> callable;

    public SingleLineChart(String chartId, Callable<Integer> callable) {
        super(chartId);
        this.callable = callable;
    }

    @Override public Object getValue() throws Exception {
        Integer v = callable.call();
        return v == null || v == 0 ? null : v;
    }
}
