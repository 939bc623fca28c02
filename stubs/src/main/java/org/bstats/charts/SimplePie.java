/* Stand-in for bStats' org.bstats.charts.SimplePie (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

import java.util.concurrent.Callable;

public class SimplePie extends CustomChart {
    private final Callable<String> callable;

    public SimplePie(String chartId, Callable<String> callable) {
        super(chartId);
        this.callable = callable;
    }

    @Override public Object getValue() throws Exception {
        String v = callable.call();
        return v == null || v.isEmpty() ? null : v;
    }
}
