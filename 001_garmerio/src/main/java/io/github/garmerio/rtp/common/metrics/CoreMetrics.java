/*
 * The server readings the core works from: the MetricsBinding a platform installs (TPS, MSPT,
 * players, region samples), NOOP until one is. snapshot reads the whole-server values at once.
 */
package io.github.garmerio.rtp.common.metrics;

import io.github.garmerio.metrics.api.MetricsBinding;
import io.github.garmerio.metrics.api.MetricsSnapshot;

public final class CoreMetrics {
    private static final CoreMetrics INSTANCE = new CoreMetrics();

    private volatile MetricsBinding binding = MetricsBinding.NOOP;

    private CoreMetrics() {
    }

    public static CoreMetrics instance() {
        return INSTANCE;
    }

    public MetricsBinding getBinding() {
        return binding;
    }

    /** Installs the platform's binding; null goes back to NOOP. */
    public void setBinding(MetricsBinding binding) {
        this.binding = binding == null ? MetricsBinding.NOOP : binding;
    }

    public MetricsSnapshot snapshot() {
        return MetricsSnapshot.of(binding);
    }
}
