package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCoverageDiscovery;
import io.github.garmerio.bit.BitCoverageProvider;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitResult;
import io.github.garmerio.bit.BitRunner;
import io.github.garmerio.bit.BitSelector;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.configuration.enums.BitKeys;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/** Startup boot PBIT wiring for RTP core. */
public final class RtpBitStartup {
    /**
     * Besides being the default, this is also the result for any unrecognised sweep value.
     */
    public static final String DEFAULT_STARTUP_SWEEP = "pbit";

    /**
     * This default is handed to BitCoverageDiscovery whenever no coverage setting is readable.
     */
    public static final String DEFAULT_COVERAGE = "auto";

    private final BitRunner runner;
    private final String startupSweep;
    private final BitCoverageProvider coverageProvider;

    /**
     * Reads the active config at construction time, so each new instance reflects whatever config
     * is active at that moment.
     */
    public RtpBitStartup() {
        this(RtpBit.RUNNER, configuredStartupSweep(), discoverCoverageProvider());
    }

    public RtpBitStartup(BitRunner runner, @Nullable ConfigParser<BitKeys> bitConfig) {
        this(runner, readStartupSweep(bitConfig), discoverCoverageProvider(readCoverage(bitConfig)));
    }

    /**
     * A null sweep becomes "pbit". A null provider is replaced by discovery with the literal
     * "auto", not with the configured coverage.
     */
    public RtpBitStartup(BitRunner runner, @Nullable String startupSweep,
                         @Nullable BitCoverageProvider coverageProvider) {
        this.runner = Objects.requireNonNull(runner, "runner must not be null");
        this.startupSweep = normalizeStartupSweep(startupSweep);
        this.coverageProvider = coverageProvider != null ? coverageProvider : discoverCoverageProvider("auto");
    }

    public BitRunner runner() { return runner; }
    public String startupSweep() { return startupSweep; }
    public BitCoverageProvider coverageProvider() { return coverageProvider; }

    /**
     * The coverage provider is set and unresolved overrides are reported before the off check, so
     * both happen even when no sweep runs. "all" selects every component; "pbit" selects only the
     * PBIT tier. Passing Runnable::run as the executor runs each check on the calling thread.
     */
    public List<BitResult> execute() {
        runner.setCoverageProvider(coverageProvider);
        BitSeverityPolicy.reportUnresolvedOverrides();
        if ("off".equals(startupSweep)) {
            return List.of();
        }
        BitSelector selector = "all".equals(startupSweep)
                ? BitSelector.parse("all")
                : BitSelector.parse("tier:pbit");
        List<BitResult> results = runner.run(selector, Runnable::run);
        // Run the core fallback CBIT counters when the sweep did not already include them.
        if (!"all".equals(startupSweep) && runner.components().stream()
                .anyMatch(c -> c.id().equals(CoreFallbackCbitCounters.CORE_FALLBACK_CBIT.id()))) {
            runner.run(CoreFallbackCbitCounters.CORE_FALLBACK_CBIT, Runnable::run);
        }
        // Only a HEALTHY aggregate logs at INFO; anything else logs the summary at WARNING.
        BitReport report = runner.aggregate(results);
        RTPRuntime.log(report.health() == BitHealth.HEALTHY ? Level.INFO : Level.WARNING, summary(runner, results));
        return results;
    }

    /**
     * Default components are registered on every call. The off path mirrors execute: it reports
     * overrides and schedules nothing. The delayed task only submits the async task, so execute
     * runs off the delayed task. Any Throwable from scheduling is logged, so startup continues
     * without the sweep.
     */
    public static void schedule() {
        RtpBitComponents.registerDefaults();
        RtpBitStartup startup = new RtpBitStartup();
        startup.runner.setCoverageProvider(startup.coverageProvider);
        if ("off".equals(startup.startupSweep)) {
            BitSeverityPolicy.reportUnresolvedOverrides();
            return;
        }
        RTPScheduler scheduler = RTPRuntime.scheduler();
        if (scheduler == null) {
            RTPRuntime.log(Level.WARNING, "[RTP bit] startup PBIT was not scheduled: RTP.scheduler is unavailable.");
            return;
        }
        try {
            scheduler.runTaskLater(
                    () -> scheduler.runTaskAsynchronously(RtpBitStartup::runNow),
                    2L);
        } catch (Throwable failure) {
            RTPRuntime.log(Level.WARNING, "[RTP bit] startup PBIT scheduling failed.", failure);
        }
    }

    /**
     * Always uses RtpBit.RUNNER and rereads config, so the mode here can differ from the one
     * schedule checked.
     */
    public static List<BitResult> runNow() {
        return new RtpBitStartup().execute();
    }

    public static String configuredStartupSweep() {
        return readStartupSweep(activeBitConfig());
    }

    public static String configuredCoverage() {
        return readCoverage(activeBitConfig());
    }

    public static BitCoverageProvider discoverCoverageProvider() {
        return discoverCoverageProvider(configuredCoverage());
    }

    /**
     * Any finding raised during discovery is logged as a warning through logDiscoveryFinding.
     */
    public static BitCoverageProvider discoverCoverageProvider(@Nullable String configuredCoverage) {
        return BitCoverageDiscovery.discover(configuredCoverage, RtpBitStartup::logDiscoveryFinding);
    }

    static String summary(List<BitResult> results) { return summary(RtpBit.RUNNER, results); }

    /**
     * For example, five results with one WARNING finding and one DEGRADED component give "[RTP
     * bit] startup PBIT health=DEGRADED components=5 errors=0 warnings=1 nonHealthy=[anvil-zstd]".
     * The component ids are sorted, and the list reads "[]" when every result is HEALTHY.
     */
    static String summary(BitRunner targetRunner, List<BitResult> results) {
        BitReport report = targetRunner.aggregate(results);
        long errors = report.findings().stream()
                .filter(finding -> finding.severity() == System.Logger.Level.ERROR)
                .count();
        long warnings = report.findings().stream()
                .filter(finding -> finding.severity() == System.Logger.Level.WARNING)
                .count();
        String nonHealthy = results.stream()
                .filter(result -> result.report().health() != BitHealth.HEALTHY)
                .map(result -> result.component().id())
                .sorted()
                .collect(Collectors.joining(",", "[", "]"));
        return "[RTP bit] startup PBIT health=" + report.health()
                + " components=" + results.size()
                + " errors=" + errors
                + " warnings=" + warnings
                + " nonHealthy=" + nonHealthy;
    }

    /**
     * Returns null when no configs are active. A RuntimeException is recorded and also turned into
     * null, so callers fall back to defaults instead of failing startup. The raw cast is
     * unchecked.
     */
    static @Nullable ConfigParser<BitKeys> activeBitConfig() {
        try {
            Configs configs = ActiveConfigs.get();
            if (configs == null) return null;
            return (ConfigParser) configs.getParser(BitKeys.class);
        } catch (RuntimeException e) {
            CoreFallbackCbitCounters.recordConfigLookupDegraded("RtpBitStartup.activeBitConfig", e);
            return null;
        }
    }

    /**
     * A non-null value is stringified before normalising, so a YAML boolean false becomes "false"
     * and then "off".
     */
    static String readStartupSweep(@Nullable ConfigParser<BitKeys> parser) {
        if (parser == null) return DEFAULT_STARTUP_SWEEP;
        try {
            Object raw = parser.getConfigValue(BitKeys.startupSweep, DEFAULT_STARTUP_SWEEP);
            return normalizeStartupSweep(raw == null ? null : String.valueOf(raw));
        } catch (RuntimeException e) {
            CoreFallbackCbitCounters.recordConfigLookupDegraded("RtpBitStartup.readStartupSweep", e);
            return DEFAULT_STARTUP_SWEEP;
        }
    }

    static String readCoverage(@Nullable ConfigParser<BitKeys> parser) {
        if (parser == null) return DEFAULT_COVERAGE;
        try {
            Object raw = parser.getConfigValue(BitKeys.coverage, DEFAULT_COVERAGE);
            return normalizeCoverage(raw == null ? null : String.valueOf(raw));
        } catch (RuntimeException e) {
            CoreFallbackCbitCounters.recordConfigLookupDegraded("RtpBitStartup.readCoverage", e);
            return DEFAULT_COVERAGE;
        }
    }

    /**
     * Examples: " ALL " becomes "all", "None" becomes "off", and "tier:cbit" or any other text
     * becomes "pbit".
     */
    static String normalizeStartupSweep(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT_STARTUP_SWEEP;
        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if ("false".equals(normalized) || "none".equals(normalized) || "off".equals(normalized)) return "off";
        if ("all".equals(normalized)) return "all";
        return DEFAULT_STARTUP_SWEEP;
    }

    /**
     * Unlike the sweep mode, unknown values are kept after trimming and lowercasing: " Auto "
     * becomes "auto", and "false" or "none" become "off".
     */
    static String normalizeCoverage(@Nullable String raw) {
        if (raw == null || raw.isBlank()) return DEFAULT_COVERAGE;
        String normalized = raw.trim().toLowerCase(java.util.Locale.ROOT);
        if ("false".equals(normalized) || "none".equals(normalized)) return "off";
        return normalized;
    }

    /**
     * Discovery findings are logged with only their code, path and message.
     */
    private static void logDiscoveryFinding(BitFinding finding) {
        RTPRuntime.log(Level.WARNING, "[RTP bit] " + finding.code()
                + " path=" + finding.path()
                + " message=" + finding.message());
    }

}
