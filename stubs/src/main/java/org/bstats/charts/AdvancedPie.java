/* Stand-in for bStats' org.bstats.charts.AdvancedPie (a metrics library, for building and running the plug-in without it). */
package org.bstats.charts;

import java.util.Map;
import java.util.concurrent.Callable;

public class AdvancedPie extends CustomChart {
    private final Callable<Map<String, Integer>> callable;

    public AdvancedPie(String chartId, Callable<Map<String, Integer>> callable) {
        super(chartId);
        this.callable = callable;
    }

    @Override public Object getValue() throws Exception {
        Map<String, Integer> v = callable.call();
        if (v == null) return null;
        Map<String, Integer> out = new java.util.LinkedHashMap<>();
        v.forEach((k, n) -> { if (n != null && n != 0) out.put(k, n); });
        return out.isEmpty() ? null : out;
    }
}
