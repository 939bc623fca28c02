/*
 * Defines a pull-style source of server health readings where every method has a default, so an
 * implementation overrides only what it can actually measure and leaves the rest reporting
 * "unavailable". Whole-server readings default to sentinels (NaN, 0 or -1), while the region-aware
 * methods default to delegating back to tps1m and mspt. An implementation that backs only those
 * two therefore answers region queries consistently with its global values. NOOP overrides
 * nothing, so every reading it returns is a sentinel.
 */
package io.github.garmerio.metrics.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Pull-style gauge source. All methods are <em>optional</em> --
 * the default implementations return {@link Double#NaN} / {@code 0} / {@code -1},
 * meaning "data unavailable" rather than a healthy default.
 *
 * <p>Implementations should be cheap and exception-free.</p>
 */
public interface MetricsBinding {

    /** 1-minute rolling TPS. {@code Double.NaN} = unbacked. */
    default double tps1m() {
        // NaN compares false with every value, itself included, so callers must test it with
        // Double.isNaN rather than == or a threshold check.
        return Double.NaN;
    }

    /** 5-minute rolling TPS. {@code Double.NaN} = unbacked. */
    default double tps5m() {
        return Double.NaN;
    }

    /** 15-minute rolling TPS. {@code Double.NaN} = unbacked. */
    default double tps15m() {
        return Double.NaN;
    }

    /** Average milliseconds-per-tick. {@code Double.NaN} = unbacked. */
    default double mspt() {
        return Double.NaN;
    }

    /** Currently-connected player count. {@code 0} = unbacked or genuinely empty. */
    default int playerCount() {
        // Unlike regionSampledPlayers, which uses -1, this zero cannot separate missing data from
        // an empty server.
        return 0;
    }

    /**
     * Server soft-cap on players (i.e. {@code Bukkit.getMaxPlayers()} or equivalent).
     * {@code 0} = unbacked.
     */
    default int softCap() {
        return 0;
    }

    /** Outstanding chunk-load backlog. {@code 0} = unbacked. */
    default int chunkLoadBacklog() {
        return 0;
    }

    /** Latest database round-trip in milliseconds. {@code -1} = unbacked or no sample. */
    default int databaseLatencyMs() {
        // Callers should reject negative values before averaging or comparing against limits,
        // since -1 is a sentinel rather than a measurement.
        return -1;
    }

    /**
     * Per-region tier samples. Bukkit builds have no concept of a region -- the
     * default returns {@link Collections#emptyList()}.
     */
    default List<FoliaRegionSample> foliaRegions() {
        // The shared empty list is immutable, so callers must copy it before adding samples.
        return Collections.emptyList();
    }

    // ---- region-aware tier ----------------------
    // Defaults fall back to the whole-server values.

    /** Worst tps over all region cells. Defaults to {@link #tps1m()}. */
    default double worstTps1m() {
        // An implementation that overrides only tps1m gets a matching worst value here; with
        // neither method overridden, this stays NaN.
        return tps1m();
    }

    /** Worst mspt over all region cells. Defaults to {@link #mspt()}. */
    default double worstMspt() {
        return mspt();
    }

    /** Per-region tps over cell (chunkX, chunkZ). Default ignores the key and returns {@link #tps1m()}. */
    default double regionTps1m(UUID worldId, int chunkX, int chunkZ) {
        // The key is never read here, so any world, null included, and any chunk coordinates give
        // the same answer.
        return tps1m();
    }

    /** Per-region mspt over cell (chunkX, chunkZ). Default ignores the key and returns {@link #mspt()}. */
    default double regionMspt(UUID worldId, int chunkX, int chunkZ) {
        return mspt();
    }

    /** True when the server ticks per region. */
    default boolean regionalTicking() {
        // Returning false matches the defaults above, which flatten every region query into a
        // whole-server value.
        return false;
    }

    /** Called with the executing thread's region. No-op by default. */
    default void observeRegion(Object world, int cx, int cz) {}

    /**
     * Per-region player count read at sample time. Returns {@code -1} = "unknown"
     * by default, so callers can distinguish "no data" from a real empty region.
     *
     * @return sampled player count in the {@code (worldId, chunkX, chunkZ)} cell, or
     *         {@code -1} when no sampler data is present.
     */
    default int regionSampledPlayers(UUID worldId, int chunkX, int chunkZ) {
        return -1;
    }

    /**
     * Dispatch-latency overrun breach flag for the region sampler.
     *
     * <p>Default: false.</p>
     *
     * @return true if a breach has been observed.
     */
    default boolean regionSamplerBreached(UUID worldId, int chunkX, int chunkZ) {
        return false;
    }

    /**
     * Aggregated dispatch-latency overrun count of the region sampler.
     *
     * <p>Default: 0.</p>
     *
     * @return total overrun count, or 0 by default.
     */
    default long regionSamplerOverrunsTotal() {
        // The int literal widens to long, and zero cannot be told apart from a sampler that saw no
        // overruns.
        return 0;
    }

    // ---- composition seam ----------------------

    /**
     * Returns true when {@code other} is the same binding instance. Composite
     * bindings may also match bindings they wrap.
     *
     * @param other the binding being tested.
     * @return identity match by default.
     */
    default boolean wraps(MetricsBinding other) {
        // Identity comparison means a binding always wraps itself, while two separately created
        // empty bindings never match.
        return this == other;
    }

    /** Empty implementation. */
    MetricsBinding NOOP = new MetricsBinding() { };
}
