/*
 * Decides how network-wide metric time series are persisted: whether to publish, a tier spec,
 * retention days and a per-pass write cap. resolve() first returns an override stored by
 * updateFromYaml. Failing that, it parses network.yml from the plugin directory through fromYaml
 * and caches the result, keyed on path, modification time and length. Otherwise it returns
 * DEFAULT. fromYaml reads values through lookup and lenient parse helpers, so malformed entries
 * fall back to defaults instead of failing. Tier specs of the form retention@window become seconds
 * through parseRetentionSeconds and parseWindowSeconds, both built on parseDurationTokenSeconds.
 */
package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Effective network-wide time series persistence configuration.</p>
 * <p>Backed by {@code advanced/network.yml} (or a legacy {@code network.yml}) under the
 * {@code metrics.networkTimeSeries} namespace; falls back to built-in defaults
 * ({@code publish=false}, {@code tier="24h@1m"}) on any error.</p>
 *
 * <p>Example YAML:</p>
 * <pre>
 * metrics:
 *   networkTimeSeries:
 *     publish: false
 *     tier: "24h@1m"
 * </pre>
 *
 * <p>No slf4j usage; errors are swallowed and the defaults returned.</p>
 */
public record NetworkTimeSeriesConfig(boolean publish, String tier, int retentionDays, int perPassWriteCap) {

    public static final boolean DEFAULT_PUBLISH = false;
    public static final String DEFAULT_TIER = "24h@1m";
    public static final int DEFAULT_RETENTION_DAYS = 7;
    public static final int DEFAULT_PER_PASS_WRITE_CAP = 64;
    /**
     * DEFAULT is also the initial cachedConfig and the result of every failed parse or resolve, so
     * its values must pass the constructor's checks.
     */
    public static final NetworkTimeSeriesConfig DEFAULT = new NetworkTimeSeriesConfig(DEFAULT_PUBLISH, DEFAULT_TIER, DEFAULT_RETENTION_DAYS, DEFAULT_PER_PASS_WRITE_CAP);

    /**
     * When non-null, resolve() returns this without touching disk. It is volatile so a value set
     * on one thread is seen by readers on others.
     */
    private static volatile NetworkTimeSeriesConfig activeOverride;
    /**
     * Null at start, and an absolute path never equals null, so the first resolve() always misses
     * the cache and loads the file.
     */
    private static volatile String cachedFilePath;
    private static volatile long cachedLastModified = -1L;
    private static volatile long cachedFileLength = -1L;
    /**
     * Last parsed result, returned only when path, modification time and length all match the
     * current file.
     */
    private static volatile NetworkTimeSeriesConfig cachedConfig = DEFAULT;

    /**
     * Canonical constructor — normalizes the tier string (blank falls back to the default tier) and
     * rejects non-positive retention days and per-pass write caps. Use {@link #fromYaml(RtpYamlConfig)}
     * for the common path; use {@link #of(boolean, String, int, int)} when a caller wants explicit
     * field values without going through YAML.
     */
    public NetworkTimeSeriesConfig {
        // Reassigning the parameter in this compact constructor changes the stored component. A
        // null or whitespace-only tier becomes "24h@1m", and " 7d@5m " is stored as "7d@5m".
        tier = (tier == null || tier.isBlank()) ? DEFAULT_TIER : tier.trim();
        // fromYaml clamps both numbers to at least 1 before constructing, so these throws are
        // reached only through of() or direct construction.
        if (retentionDays <= 0) throw new IllegalArgumentException("retentionDays must be > 0, got " + retentionDays);
        if (perPassWriteCap <= 0) throw new IllegalArgumentException("perPassWriteCap must be > 0, got " + perPassWriteCap);
    }

    /**
     * <p>Build explicit config from field values.</p>
     *
     * @param publish        whether to publish time-series samples
     * @param tier           retention tier spec, e.g. {@code "24h@1m"}
     * @param retentionDays  rolling retention window in days
     * @param perPassWriteCap max metric writes per pass
     * @return new config record (never null)
     */
    public static NetworkTimeSeriesConfig of(boolean publish, String tier, int retentionDays, int perPassWriteCap) {
        return new NetworkTimeSeriesConfig(publish, tier, retentionDays, perPassWriteCap);
    }

    /**
     * <p>Runtime parsed-YAML override hook — stores the supplied parse result as active override.</p>
     *
     * @param cfg the YAML root to parse (may be null)
     * @return the parsed config (also stored in {@code activeOverride})
     */
    public static NetworkTimeSeriesConfig updateFromYaml(RtpYamlConfig cfg) {
        NetworkTimeSeriesConfig parsed = fromYaml(cfg);
        // While this is set, later edits to network.yml are ignored by resolve() until
        // clearActiveOverride() runs.
        activeOverride = parsed;
        return parsed;
    }

    /** Clears any active override so {@link #resolve()} re-reads from disk. */
    public static void clearActiveOverride() {
        activeOverride = null;
    }

    /**
     * <p>Parses a YAML root into a {@link NetworkTimeSeriesConfig}.</p>
     * <p>Fail-soft: returns {@link #DEFAULT} on any exception or missing data.</p>
     * <p>Supports both nested ({@code metrics.networkTimeSeries.publish}) and dotted
     * ({@code "networkTimeSeries.publish"} inside {@code metrics}) key lookups.</p>
     */
    @SuppressWarnings("unchecked")
    public static NetworkTimeSeriesConfig fromYaml(RtpYamlConfig cfg) {
        if (cfg == null) return DEFAULT;
        try {
            RtpYamlSection metricsSec = cfg.getConfigurationSection("metrics");
            if (metricsSec == null) return DEFAULT;

            // Top-level entries under metrics; dotted keys such as "networkTimeSeries.publish" are
            // read from here when the nested map lacks them.
            Map<String, Object> metricsMap = metricsSec.getMapValues(false);
            if (metricsMap == null || metricsMap.isEmpty()) return DEFAULT;

            Object ntsObj = metricsMap.get("networkTimeSeries");
            Map<String, Object> ntsMap = null;
            // The entry is accepted as either a section or a raw map, and otherwise the section
            // API is asked directly. If all three fail, ntsMap stays null and only dotted keys can
            // supply values.
            if (ntsObj instanceof RtpYamlSection section) {
                ntsMap = section.getMapValues(false);
            } else if (ntsObj instanceof Map<?, ?> rawMap) {
                // The cast is unchecked; entries with non-String keys simply never match a lookup.
                ntsMap = (Map<String, Object>) rawMap;
            } else {
                RtpYamlSection subSec = metricsSec.getConfigurationSection("networkTimeSeries");
                if (subSec != null) ntsMap = subSec.getMapValues(false);
            }

            // A value such as "yes" is neither true nor false, so publish falls back to false.
            boolean publish = parseBoolean(lookup(ntsMap, metricsMap, "publish", "networkTimeSeries.publish"), false);
            String tier = parseString(lookup(ntsMap, metricsMap, "tier", "networkTimeSeries.tier"), DEFAULT_TIER);
            // Math.max keeps zero or negative values at 1 so the constructor never throws from
            // here. For example, retentionDays: 0 yields 1, while retentionDays: "abc" yields 7.
            int retentionDays = Math.max(1, parseInt(lookup(ntsMap, metricsMap, "retentionDays", "networkTimeSeries.retentionDays"), DEFAULT_RETENTION_DAYS));
            int perPassCap = Math.max(1, parseInt(lookup(ntsMap, metricsMap, "perPassWriteCap", "networkTimeSeries.perPassWriteCap"), DEFAULT_PER_PASS_WRITE_CAP));

            return new NetworkTimeSeriesConfig(publish, tier, retentionDays, perPassCap);
        } catch (Throwable ignored) {
            return DEFAULT;
        }
    }

    /**
     * <p>Returns the effective config: active override → resolved file → {@link #DEFAULT}.</p>
     * <p>File contents are cached; a mtime/length change triggers a reload.</p>
     * <p>NEVER throws.</p>
     */
    public static NetworkTimeSeriesConfig resolve() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        NetworkTimeSeriesConfig override = activeOverride;
        if (override != null) return override;

        try {
            if (RTPRuntime.serverAccessor() == null) return DEFAULT;
            File pluginDir = RTPRuntime.serverAccessor().getPluginDirectory();
            if (pluginDir == null) return DEFAULT;

            // advanced/network.yml wins; the root-level file is used only when the advanced one is
            // not a regular file.
            File netFile = new File(pluginDir, "advanced" + File.separator + "network.yml");
            if (!netFile.isFile()) {
                File legacy = new File(pluginDir, "network.yml");
                if (legacy.isFile()) netFile = legacy;
                else return DEFAULT;
            }

            String path = netFile.getAbsolutePath();
            long lastMod = netFile.lastModified();
            long len = netFile.length();

            // Staleness is judged only by path, modification time and length; an edit that changes
            // none of them is served from the cache.
            synchronized (NetworkTimeSeriesConfig.class) {
                if (path.equals(cachedFilePath) && lastMod == cachedLastModified && len == cachedFileLength) {
                    return cachedConfig;
                }
            }

            // A load failure jumps to the catch and returns DEFAULT without touching the cache, so
            // the next call tries the load again.
            RtpYamlConfig yaml = RtpYamlConfig.load(netFile);
            NetworkTimeSeriesConfig parsed = fromYaml(yaml);

            // The cache is updated even when fromYaml fell back to DEFAULT, so an unchanged
            // malformed file is not re-parsed on every call.
            synchronized (NetworkTimeSeriesConfig.class) {
                cachedFilePath = path;
                cachedLastModified = lastMod;
                cachedFileLength = len;
                cachedConfig = parsed;
            }
            return parsed;
        } catch (Throwable ignored) {
            return DEFAULT;
        }
    }

    /** Returns the rolling retention window expressed in seconds. */
    public long retentionSeconds() {
        // The long literal forces long arithmetic; 7 days gives 604800.
        return retentionDays * 86_400L;
    }

    /** Returns the configured tier's bucket window in seconds (e.g. {@code "24h@1m"} → 60). */
    public int tierWindowSeconds() {
        return parseWindowSeconds(tier);
    }

    /** Returns the configured tier's retention window in seconds (e.g. {@code "24h@..."} → 86400). */
    public long tierRetentionSeconds() {
        return parseRetentionSeconds(tier);
    }

    /**
     * <p>Parses the window part of a tier spec (after {@code '@'}) and returns it in seconds.</p>
     * <p>{@code "@1m"} → 60; {@code "@30s"} → 30; {@code "@24h"} → 86400; {@code "@"} → 60 (default).</p>
     *
     * @param tierSpec the tier spec string (e.g. {@code "24h@1m"})
     * @return window in seconds, minimum 1
     */
    public static int parseWindowSeconds(String tierSpec) {
        Objects.requireNonNull(tierSpec, "tierSpec");
        String s = tierSpec.trim();
        int at = s.indexOf('@');
        // With no '@', the whole spec is read as the window, so "5m" gives 300. For "24h@1m", at
        // is 3 and the window part is "1m", giving 60. "24h@" leaves an empty window part, which
        // gets the 60-second default.
        String windowPart = at >= 0 ? s.substring(at + 1).trim() : s;
        long sec = parseDurationTokenSeconds(windowPart, 60L);
        // Clamped to at least 1 before narrowing to int.
        return (int) Math.max(1L, sec);
    }

    /**
     * <p>Parses the retention part of a tier spec (before {@code '@'}).</p>
     * <p>{@code "24h@..."} → 86400; {@code "7d@..."} → 604800; {@code "1h@..."} → 3600.</p>
     * <p>If there is no retention part before an {@code '@'}, returns 86400.</p>
     *
     * @param tierSpec the tier spec string
     * @return retention in seconds, minimum 1
     */
    public static long parseRetentionSeconds(String tierSpec) {
        Objects.requireNonNull(tierSpec, "tierSpec");
        String s = tierSpec.trim();
        int at = s.indexOf('@');
        // at == 0 ("@1m") and at == -1 (no '@') both mean there is no retention part. For "7d@5m",
        // at is 2 and the retention part is "7d", giving 7 * 86400 = 604800.
        if (at <= 0) {
            return 86_400L;
        }
        String retPart = s.substring(0, at).trim();
        return Math.max(1L, parseDurationTokenSeconds(retPart, 86_400L));
    }

    /**
     * Parses a duration token like {@code "24h"}, {@code "7d"}, {@code "60m"}, {@code "120s"}, or a bare integer.
     * Unknown, malformed or non-positive tokens fall back to {@code defSeconds}.
     */
    private static long parseDurationTokenSeconds(String token, long defSeconds) {
        // Only an exactly empty token returns here. A whitespace-only token is trimmed to empty
        // below, fails parseLong and reaches the same default.
        if (token == null || token.isEmpty()) return defSeconds;
        String lower = token.toLowerCase(Locale.ROOT).trim();
        long multiplier = 1L;
        String numPart = lower;
        // Suffixes are checked on the lowercased token in the order d, h, m, s. So "2H" gives
        // 7200, while a bare "90" keeps multiplier 1 and gives 90 seconds.
        if (lower.endsWith("d")) { multiplier = 86_400L; numPart = lower.substring(0, lower.length() - 1).trim(); }
        else if (lower.endsWith("h")) { multiplier = 3_600L; numPart = lower.substring(0, lower.length() - 1).trim(); }
        else if (lower.endsWith("m")) { multiplier = 60L;    numPart = lower.substring(0, lower.length() - 1).trim(); }
        else if (lower.endsWith("s")) { multiplier = 1L;     numPart = lower.substring(0, lower.length() - 1).trim(); }
        try {
            long val = Long.parseLong(numPart);
            // Zero or negative numbers such as "0m" or "-5h" return the default rather than a
            // non-positive duration.
            return val > 0L ? val * multiplier : defSeconds;
        } catch (NumberFormatException ignored) {
            return defSeconds;
        }
    }

    /** Returns the value under the short key in ntsMap if present, else under the dotted key in metricsMap, else null. */
    private static Object lookup(Map<String, Object> ntsMap, Map<String, Object> metricsMap, String shortKey, String dottedKey) {
        // containsKey is used rather than a null check on get, so a short key present with a null
        // value returns null and does not fall through to the dotted key.
        if (ntsMap != null && ntsMap.containsKey(shortKey)) return ntsMap.get(shortKey);
        if (metricsMap != null && metricsMap.containsKey(dottedKey)) return metricsMap.get(dottedKey);
        return null;
    }

    private static boolean parseBoolean(Object raw, boolean def) {
        if (raw == null) return def;
        // Accepts a real Boolean or a case-insensitive "true"/"false" string; anything else, such
        // as 1 or "yes", yields def.
        if (raw instanceof Boolean b) return b;
        String s = raw.toString().trim();
        if ("true".equalsIgnoreCase(s)) return true;
        if ("false".equalsIgnoreCase(s)) return false;
        return def;
    }

    private static String parseString(Object raw, String def) {
        if (raw == null) return def;
        String s = raw.toString().trim();
        // Non-string values go through toString, so a numeric tier such as 60 becomes "60".
        return s.isEmpty() ? def : s;
    }

    private static int parseInt(Object raw, int def) {
        if (raw == null) return def;
        // Numbers are narrowed with intValue, so 7.9 becomes 7. Strings must be plain integers, so
        // "7.5" falls back to def.
        if (raw instanceof Number n) return n.intValue();
        try {
            return Integer.parseInt(raw.toString().trim());
        } catch (NumberFormatException ignored) {
            return def;
        }
    }
}
