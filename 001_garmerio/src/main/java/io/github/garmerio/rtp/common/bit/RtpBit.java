/*
 * Holds the one shared BitRunner and lets callers set or inspect its coverage provider.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCoverageDiscovery;
import io.github.garmerio.bit.BitCoverageProvider;
import io.github.garmerio.bit.BitCoverageSnapshot;
import io.github.garmerio.bit.BitRunner;

public final class RtpBit {
    public static final BitRunner RUNNER = new BitRunner();

    private RtpBit() {
    }

    /**
     * Replaces the runner's provider with whatever BitCoverageDiscovery finds for the configured
     * id.
     */
    public static void configureCoverage(final String configuredId) {
        RUNNER.setCoverageProvider(BitCoverageDiscovery.discover(configuredId));
    }

    public static void setCoverageProvider(final BitCoverageProvider provider) {
        RUNNER.setCoverageProvider(provider);
    }

    public static BitCoverageSnapshot coverageSnapshot() {
        return RUNNER.coverageSnapshot();
    }
}
