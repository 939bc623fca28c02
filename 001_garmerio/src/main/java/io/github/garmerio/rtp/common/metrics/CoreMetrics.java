/*
 * Holds the metrics binding the platform installs (TPS, MSPT, players, ...). Readers take the
 * binding, or a snapshot of it, at the moment they ask; before a platform installs one the binding
 * is null and a snapshot reads every value as unavailable.
 */
package io.github.garmerio.rtp.common.metrics;

import io.github.garmerio.metrics.api.MetricsBinding;
import io.github.garmerio.metrics.api.MetricsSnapshot;

/** Process-wide metrics binding. */
public final class CoreMetrics {

    private static final CoreMetrics INSTANCE = new CoreMetrics();

    private volatile MetricsBinding binding;

    private CoreMetrics() {
    }

    public static CoreMetrics instance() {
        return INSTANCE;
    }

    /** The installed binding, or null. */
    public MetricsBinding getBinding() {
        return binding;
    }

    /** Installs the platform's binding; null removes it. */
    public void setBinding(MetricsBinding value) {
        binding = value;
    }

    public MetricsSnapshot snapshot() {
        return MetricsSnapshot.of(getBinding());
    }
}
