/* Stand-in for bStats' org.bstats.charts.SimplePie (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

import java.util.concurrent.Callable;

public class SimplePie extends CustomChart {
    public SimplePie(String chartId, Callable<String> callable) {
        super(chartId);
    }
}
