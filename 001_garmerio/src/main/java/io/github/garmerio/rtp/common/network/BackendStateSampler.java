/*
 * Reads this backend's current state as named numbers, e.g. "rtp.tps" or "rtp.players", for the
 * network metric time series. A platform may supply its own through NetworkHooks; network mode
 * otherwise samples the core metrics binding.
 */
package io.github.garmerio.rtp.common.network;

import java.util.Map;

/** Source of backend state readings. */
@FunctionalInterface
public interface BackendStateSampler {
    /** Metric key to value; readings the server cannot give are left out. */
    Map<String, Double> sample();
}
