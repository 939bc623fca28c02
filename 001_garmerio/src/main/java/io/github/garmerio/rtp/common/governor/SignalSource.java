/*
 * Produces a ComputeSignals reading for the given tick count on demand.
 */
package io.github.garmerio.rtp.common.governor;

@FunctionalInterface
public interface SignalSource {
    ComputeSignals sample(long nowTicks);
}
