/*
 * A named coverage source that discovery selects by id and availability.
 */
package io.github.garmerio.bit;

/** Optional source of measured BIT coverage. */
public interface BitCoverageProvider {
    String id();
    boolean isAvailable();
    BitCoverageSnapshot snapshot(BitRunner runner);
}
