/*
 * Holds one validated aggregate of metric samples (window start and length, sample count, mean,
 * min, max, optional p95, generation) and converts it between three forms: the record itself, an
 * eight-field pipe-delimited string for Redis Sorted-Set members, and a snake_case column map.
 * Every way of creating an instance ends in the compact constructor: the canonical constructor,
 * the p95-less constructor, unpackRedisMember, fromMap and Builder.build. So every form is held to
 * one set of invariants. The packed string leaves out backendId and metricKey, so callers must
 * pass them back in when unpacking; the map form carries them. Map values that are missing or
 * cannot be parsed become sentinel numbers, which the constructor then rejects.
 */
package io.github.garmerio.rtp.api.metrics;

import io.github.garmerio.rtp.api.annotations.PublicApi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * One aggregated metric bucket, packed as a Redis Sorted-Set member or
 * converted to and from a column-oriented map.
 *
 * <p>Every row carries {@code min}, {@code mean} and {@code max}; rows that
 * carry only some of them are rejected.
 *
 * <h2>Redis Sorted-Set serialization</h2>
 * <p>The member is the packed form produced by {@link #packRedisMember()}.
 * Members are pipe-delimited ASCII. Use
 * {@link #unpackRedisMember(String, String, String)} to reverse.
 *
 * <h2>Map mapping</h2>
 * <p>{@link #toMap()} produces snake_case column-oriented keys.
 *
 * <p>Thread-safety: this record is immutable; instances may be safely
 * shared across threads.
 *
 * @param backendId          backend (server or cluster) this bucket describes; non-blank
 * @param metricKey          metric key, e.g. {@code rtp.tps}; non-blank
 * @param windowStartEpoch   epoch-second start of the aggregation window; {@code >= 0}
 * @param windowSeconds      aggregation window length in seconds (> 0)
 * @param sampleCount        number of underlying samples aggregated (> 0)
 * @param mean               arithmetic mean; finite (never NaN / +-Inf); within {@code [min, max]}
 * @param min                minimum sample; finite
 * @param max                maximum sample; finite; {@code >= min}
 * @param p95                optional pre-computed 95th percentile; if non-null must be finite and within {@code [min, max]}
 * @param generation         config generation the sample was emitted under; {@code >= 0}
 */
@PublicApi
public record MetricBucketRow(
    String backendId,
    String metricKey,
    long windowStartEpoch,
    int windowSeconds,
    int sampleCount,
    double mean,
    double min,
    double max,
    @Nullable Double p95,
    long generation
) {
    /** Compact constructor: validates all fields, including min <= mean/p95 <= max within a small tolerance. */
    public MetricBucketRow {
        // isBlank rejects whitespace-only ids as well, so "  " fails the same way as null or "".
        if (backendId == null || backendId.isBlank()) {
            throw new IllegalArgumentException("backendId must not be null or blank");
        }
        if (metricKey == null || metricKey.isBlank()) {
            throw new IllegalArgumentException("metricKey must not be null or blank");
        }
        // Zero is allowed, so a builder that never sets windowStartEpoch still passes this check.
        if (windowStartEpoch < 0L) {
            throw new IllegalArgumentException("windowStartEpoch must be >= 0, got " + windowStartEpoch);
        }
        if (windowSeconds <= 0) {
            throw new IllegalArgumentException("windowSeconds must be > 0, got " + windowSeconds);
        }
        if (sampleCount <= 0) {
            throw new IllegalArgumentException("sampleCount must be > 0, got " + sampleCount);
        }
        // Mean is checked before min and max, so a row with every statistic NaN (the Builder
        // defaults) reports the mean message first.
        if (!Double.isFinite(mean)) {
            throw new IllegalArgumentException("mean must be finite (max-only / worst-case-only payload rejected per REQ-RTP-METTS-003)");
        }
        if (!Double.isFinite(min) || !Double.isFinite(max)) {
            throw new IllegalArgumentException("min and max must be finite (mean-only payload rejected per REQ-RTP-METTS-003)");
        }
        // Equal min and max is allowed, which covers a bucket holding a single sample or constant
        // values.
        if (min > max) {
            throw new IllegalArgumentException("min (" + min + ") must not exceed max (" + max + ")");
        }
        // The tolerance scales with the larger magnitude of the bounds but never drops below 1.0.
        // Small values near zero therefore get an absolute tolerance of 1e-6, and large values get
        // a relative one.
        final double scale = Math.max(1.0, Math.max(Math.abs(min), Math.abs(max)));
        // Example: min=0, max=10 gives scale=10 and tol=1e-5, so a mean of 10.000005 passes and
        // 10.00002 fails. With min=-0.5 and max=0.5, scale=1 and tol=1e-6.
        final double tol = BOUND_EPSILON * scale;
        // The tolerance widens [min, max] on both sides to absorb round-off in a mean computed
        // from sums. The raw min/max ordering above uses no tolerance.
        if (mean < min - tol || mean > max + tol) {
            throw new IllegalArgumentException("mean (" + mean + ") must lie within [min=" + min + ", max=" + max + "]");
        }
        // A null p95 skips both checks. A non-null p95 uses the same widened bounds as the mean.
        if (p95 != null) {
            if (!Double.isFinite(p95)) {
                throw new IllegalArgumentException("p95 must be finite when non-null");
            }
            if (p95 < min - tol || p95 > max + tol) {
                throw new IllegalArgumentException("p95 (" + p95 + ") must lie within [min=" + min + ", max=" + max + "]");
            }
        }
        // This check runs last, after all the statistics checks.
        if (generation < 0L) {
            throw new IllegalArgumentException("generation must be >= 0, got " + generation);
        }
    }

    /** Convenience constructor without p95. */
    public MetricBucketRow(
        String backendId,
        String metricKey,
        long windowStartEpoch,
        int windowSeconds,
        int sampleCount,
        double mean,
        double min,
        double max,
        long generation
    ) {
        // Delegates to the canonical constructor with p95 null, so the same validation runs.
        this(backendId, metricKey, windowStartEpoch, windowSeconds, sampleCount, mean, min, max, null, generation);
    }

    /**
     * These getters return the same values as the record's generated component accessors.
     */
    public String getBackendId() {
        return backendId;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public long getWindowStartEpoch() {
        return windowStartEpoch;
    }

    public int getWindowSeconds() {
        return windowSeconds;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public double getMean() {
        return mean;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    @Nullable
    public Double getP95() {
        return p95;
    }

    public long getGeneration() {
        return generation;
    }

    /**
     * Serialize to the pipe-delimited Redis Sorted-Set member form.
     *
     * <p>Layout (8 fields, pipe-delimited, reverse with
     * {@link #unpackRedisMember(String, String, String)}):
     * <pre>
     * windowStartEpoch|windowSeconds|sampleCount|mean|min|max|p95OrEmpty|generation
     * </pre>
     *
     * <p>Doubles are emitted via {@link Double#toString(double)}; an absent
     * p95 is encoded as the empty string in field 7.
     *
     * @return the packed member string
     */
    public String packRedisMember() {
        // Double.toString never produces a pipe character and Double.parseDouble reads its output
        // back exactly, so pack followed by unpack gives an equal row. Example: a row starting at
        // 0 over 60 seconds with one sample of 1.0 and no p95 packs to "0|60|1|1.0|1.0|1.0||0". An
        // absent p95 leaves two adjacent pipes.
        return windowStartEpoch + "|"
               + windowSeconds + "|"
               + sampleCount + "|"
               + Double.toString(mean) + "|"
               + Double.toString(min) + "|"
               + Double.toString(max) + "|"
               + (p95 == null ? "" : Double.toString(p95)) + "|"
               + generation;
    }

    /**
     * Reverse of {@link #packRedisMember()}. Field 7 (p95) accepts either
     * the empty string (no p95 captured) or a double.
     *
     * @param backendId backend identifier (not encoded in the member; passed in by the caller)
     * @param metricKey metric key (likewise passed in by the caller)
     * @param packed    the pipe-delimited member string emitted by {@link #packRedisMember()}
     * @return the unpacked {@link MetricBucketRow}
     * @throws IllegalArgumentException if {@code packed} is null or blank, does not contain exactly 8 fields, or any field is malformed or out of range
     */
    public static MetricBucketRow unpackRedisMember(
            String backendId,
            String metricKey,
            String packed) {
        // A blank string would otherwise split into a single field and fail the field-count check
        // with a less direct message.
        if (packed == null || packed.isBlank()) {
            throw new IllegalArgumentException("packed Redis member must not be null or blank");
        }
        // The -1 limit keeps trailing empty fields. Without it, a member ending in "|" would lose
        // its last field and be reported as having 7 parts instead of failing to parse the
        // generation.
        final String[] parts = packed.split("\\|", -1);
        // Any extra or missing pipe changes the count. A ninth field, for example, is rejected
        // here instead of being ignored.
        if (parts.length != 8) {
            throw new IllegalArgumentException(
                "Invalid packed MetricBucketRow member (expected 8 fields, got " + parts.length + "): " + packed);
        }
        // Only NumberFormatException is caught and rewrapped. Range violations from the
        // constructor propagate with their own messages.
        try {
            final long windowStartEpoch = Long.parseLong(parts[0]);
            final int windowSeconds = Integer.parseInt(parts[1]);
            final int sampleCount = Integer.parseInt(parts[2]);
            final double mean = Double.parseDouble(parts[3]);
            final double min = Double.parseDouble(parts[4]);
            final double max = Double.parseDouble(parts[5]);
            // Only an empty field means no p95. A field holding "NaN" parses but is then rejected
            // by the constructor because it is not finite.
            final Double p95 = parts[6].isEmpty() ? null : Double.parseDouble(parts[6]);
            final long generation = Long.parseLong(parts[7]);
            // backendId and metricKey come only from the caller, so a null or blank argument fails
            // here even when the packed text is valid.
            return new MetricBucketRow(backendId, metricKey, windowStartEpoch, windowSeconds,
                sampleCount, mean, min, max, p95, generation);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed numeric field in packed member: " + packed, e);
        }
    }

    /**
     * Column-oriented map representation with snake_case keys.
     *
     * @return an ordered map of column-name to value (insertion order: backend_id, metric_key, window_start_epoch, window_seconds, sample_count, mean, min, max, p95, generation). {@code p95} is omitted when {@code null}.
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the documented column order. Values are boxed Long, Integer and
        // Double, which fromMap reads back through Number.
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("backend_id", backendId);
        map.put("metric_key", metricKey);
        map.put("window_start_epoch", windowStartEpoch);
        map.put("window_seconds", windowSeconds);
        map.put("sample_count", sampleCount);
        map.put("mean", mean);
        map.put("min", min);
        map.put("max", max);
        // Leaving the key out instead of storing null lets fromMap's map.get return null, which
        // becomes a null p95.
        if (p95 != null) {
            map.put("p95", p95);
        }
        map.put("generation", generation);
        return map;
    }

    /**
     * Inverse of {@link #toMap()}. Accepts snake_case (canonical) and
     * camelCase keys; missing p95 is treated as {@code null}.
     *
     * @param map row map with column-name keys
     * @return reconstructed {@link MetricBucketRow}
     * @throws NullPointerException     if {@code map} is {@code null}
     * @throws IllegalArgumentException if any required field is missing or out of range
     */
    public static MetricBucketRow fromMap(Map<String, ?> map) {
        // The check makes a null map fail with a named message before any lookup.
        Objects.requireNonNull(map, "map");
        // For these five fields the snake_case key wins when both spellings are present; the
        // camelCase key is used only when the snake_case value is absent or null.
        final Object backend = firstNonNull(map, "backend_id", "backendId");
        final Object metric = firstNonNull(map, "metric_key", "metricKey");
        final Object start = firstNonNull(map, "window_start_epoch", "windowStartEpoch");
        final Object window = firstNonNull(map, "window_seconds", "windowSeconds");
        final Object count = firstNonNull(map, "sample_count", "sampleCount");
        // The statistics and generation have no camelCase alias, so "p95" and "generation" must be
        // spelled exactly.
        final Object mean = map.get("mean");
        final Object min = map.get("min");
        final Object max = map.get("max");
        final Object p95 = map.get("p95");
        final Object generation = map.get("generation");
        // Missing values are replaced by defaults chosen to interact with validation. A missing
        // start becomes -1 and a missing count becomes 0, both rejected. A missing window becomes
        // 60 and a missing generation becomes 0, both accepted. Missing or unparsable statistics
        // become NaN and are rejected.
        return new MetricBucketRow(
            backend == null ? null : backend.toString(),
            metric == null ? null : metric.toString(),
            toLong(start, -1L),
            toInt(window, 60),
            toInt(count, 0),
            toDoubleOrNaN(mean),
            toDoubleOrNaN(min),
            toDoubleOrNaN(max),
            p95 == null ? null : toDoubleOrNaN(p95),
            toLong(generation, 0L)
        );
    }

    /**
     * Begin building a {@link MetricBucketRow}.
     *
     * @return a fresh {@link Builder}
     */
    public static Builder builder() {
        // Each call returns an independent builder. Builders hold mutable state and are not shared
        // by this class.
        return new Builder();
    }

    /**
     * Builder for {@link MetricBucketRow}. Defaults:
     * {@code windowSeconds = 60}, {@code mean = min = max = NaN},
     * {@code p95 = null}, {@code generation = 0}.
     */
    public static final class Builder {
        private String backendId;
        private String metricKey;
        private long windowStartEpoch;
        /**
         * A row built without calling windowSeconds gets a 60-second window.
         */
        private int windowSeconds = 60;
        /**
         * The default 0 makes build() fail unless sampleCount is set to a positive value.
         */
        private int sampleCount;
        /**
         * NaN defaults make build() fail unless mean, min and max are all set, so a row cannot
         * silently carry zero statistics.
         */
        private double mean = Double.NaN;
        private double min = Double.NaN;
        private double max = Double.NaN;
        private Double p95;
        private long generation;

        private Builder() {}

        /** @param backendId backend (server or cluster) identifier */
        public Builder backendId(String backendId) {
            this.backendId = backendId;
            return this;
        }

        /** @param metricKey metric key, e.g. {@code rtp.tps} */
        public Builder metricKey(String metricKey) {
            this.metricKey = metricKey;
            return this;
        }

        /** @param windowStartEpoch epoch-second start of the aggregation window */
        public Builder windowStartEpoch(long windowStartEpoch) {
            this.windowStartEpoch = windowStartEpoch;
            return this;
        }

        /** @param windowSeconds aggregation window length in seconds (default 60) */
        public Builder windowSeconds(int windowSeconds) {
            this.windowSeconds = windowSeconds;
            return this;
        }

        /** @param sampleCount number of underlying samples aggregated */
        public Builder sampleCount(int sampleCount) {
            this.sampleCount = sampleCount;
            return this;
        }

        /** @param mean arithmetic mean (must be finite at build() time) */
        public Builder mean(double mean) {
            this.mean = mean;
            return this;
        }

        /** @param min minimum sample (must be finite at build() time) */
        public Builder min(double min) {
            this.min = min;
            return this;
        }

        /** @param max maximum sample (must be finite and >= min at build() time) */
        public Builder max(double max) {
            this.max = max;
            return this;
        }

        /** @param p95 optional 95th percentile; must lie within {@code [min, max]} when non-null */
        public Builder p95(@Nullable Double p95) {
            this.p95 = p95;
            return this;
        }

        /** @param generation config generation the sample was emitted under */
        public Builder generation(long generation) {
            this.generation = generation;
            return this;
        }

        /**
         * @return a new {@link MetricBucketRow} with this builder's accumulated state
         * @throws IllegalArgumentException if any field violates the record invariants
         */
        public MetricBucketRow build() {
            // All validation is deferred to the record constructor. Setters accept any value, and
            // the builder can be reused after a failed or successful build.
            return new MetricBucketRow(backendId, metricKey, windowStartEpoch, windowSeconds,
                sampleCount, mean, min, max, p95, generation);
        }
    }

    /** Relative tolerance used to absorb floating-point round-off in mean-bounds / p95 checks. */
    private static final double BOUND_EPSILON = 1.0e-6;

    /** Returns the value of the first key, or the value of the second key if the first is absent or null. */
    private static Object firstNonNull(Map<String, ?> map, String k1, String k2) {
        // A key that is present but mapped to null counts as absent, so the second key is tried.
        final Object v = map.get(k1);
        return v != null ? v : map.get(k2);
    }

    /**
     * NaN serves as the failure value because the constructor's finiteness checks reject it. Bad
     * input thus surfaces as an IllegalArgumentException naming the statistic.
     */
    private static double toDoubleOrNaN(Object o) {
        if (o == null) {
            return Double.NaN;
        }
        // Any Number is accepted, including Integer or Long columns produced by other sources, and
        // is widened to double.
        if (o instanceof Number n) {
            return n.doubleValue();
        }
        // Strings such as "12.5" parse. Anything else falls back to NaN rather than throwing
        // NumberFormatException.
        try {
            return Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /**
     * Unlike the double converter, this one falls back to the caller's default, so whether a bad
     * value is rejected depends on the default passed in.
     */
    private static long toLong(Object o, long def) {
        if (o == null) {
            return def;
        }
        // A Double such as 12.9 is truncated to 12 by longValue.
        if (o instanceof Number n) {
            return n.longValue();
        }
        try {
            return Long.parseLong(o.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Example: "30" parses to 30, "abc" returns def, and a Long value is narrowed with intValue.
     */
    private static int toInt(Object o, int def) {
        if (o == null) {
            return def;
        }
        if (o instanceof Number n) {
            return n.intValue();
        }
        try {
            return Integer.parseInt(o.toString());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Optional 95th percentile of observed samples in this bucket.
     *
     * @return the captured P95, or {@code null} when no P95 was recorded
     */
    @Nullable
    public Double p95() {
        // Explicitly declares the record component accessor so it can carry the Nullable
        // annotation and documentation. It returns the same field as getP95.
        return p95;
    }
}
