/*
 * Turns a snapshot of the active ComputeGovernor into a BitReport, exposed through the
 * COMPUTE_GOVERNOR component whose callback is report(). report() hands the active governor and a
 * System.nanoTime() reading to reportFor, which reads the governor's failure count, its
 * ComputeBudget, its floor-hold duration and its last sampled signals. Each out-of-range value
 * becomes a BitFinding under one of four codes registered in the GOVERNOR space. Reductions and
 * floor holds are checked only while the budget is in auto-tune or observe-only mode. Failures and
 * stale signals are checked in every mode, and any WARNING or ERROR finding marks the report
 * DEGRADED.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.common.governor.ComputeBudget;
import io.github.garmerio.rtp.common.governor.ComputeGovernor;
import io.github.garmerio.rtp.common.governor.ComputeSignals;
import io.github.garmerio.rtp.common.governor.GovernorReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * {@link BitComponent} for the {@link ComputeGovernor}. Reports (a) effective compute
 * budget values that are below their configured ceilings as {@code GOVERNOR_KNOB_REDUCED}, (b) sustained
 * floor holds as {@code GOVERNOR_KNOB_AT_FLOOR}, (c) long-stale signals as {@code GOVERNOR_SIGNAL_STALE},
 * and (d) control-law evaluation failures as {@code GOVERNOR_EVALUATION_FAILED}.
 */
public final class GovernorBitComponent {

    /**
     * Time limit in milliseconds handed to BitComponent, so a single report() call is allowed five
     * seconds.
     */
    private static final long COMPONENT_TIMEOUT_MILLIS = 5_000;

    /**
     * Registered during class initialisation as id 1 of the GOVERNOR space at INFO level. The
     * other three codes below are all WARNING.
     */
    public static final BitCode GOVERNOR_KNOB_REDUCED = RtpBitCodes.GOVERNOR.register(1,
        "GOVERNOR_KNOB_REDUCED",
        System.Logger.Level.INFO,
        BitTier.CBIT,
        "governor",
        "",
        "Inspect /rtp info and server load; the governor reduced background compute below configured ceilings.");

    public static final BitCode GOVERNOR_KNOB_AT_FLOOR = RtpBitCodes.GOVERNOR.register(2,
        "GOVERNOR_KNOB_AT_FLOOR",
        System.Logger.Level.WARNING,
        BitTier.CBIT,
        "governor",
        "",
        "A background compute knob has been held at its floor for over 10 minutes; check server overload or metrics health.");

    public static final BitCode GOVERNOR_SIGNAL_STALE = RtpBitCodes.GOVERNOR.register(3,
        "GOVERNOR_SIGNAL_STALE",
        System.Logger.Level.WARNING,
        BitTier.CBIT,
        "governor",
        "",
        "A previously sampled telemetry signal has been stale for over 60 seconds; governed knobs are held.");

    public static final BitCode GOVERNOR_EVALUATION_FAILED = RtpBitCodes.GOVERNOR.register(4,
        "GOVERNOR_EVALUATION_FAILED",
        System.Logger.Level.WARNING,
        BitTier.CBIT,
        "governor",
        "",
        "Governor control-law evaluation threw an exception and retained the previous snapshot; inspect server logs.");

    /**
     * Declared after the four codes, so static initialisation registers them before this
     * descriptor exists; the BIT runner calls report through it.
     */
    public static final BitComponent COMPUTE_GOVERNOR = new BitComponent(
        "compute-governor",
        "governor",
        BitTier.CBIT,
        BitSideEffect.SAFE,
        COMPONENT_TIMEOUT_MILLIS,
        GovernorBitComponent::report);

    private GovernorBitComponent() {}

    /**
     * nowNanos is a monotonic nanoTime reading, not wall-clock time, and it is what
     * maxDurationAtFloorNanos receives.
     */
    public static BitReport report() {
        return reportFor(ComputeGovernor.active(), System.nanoTime());
    }

    /**
     * Builds a report for an explicit governor and {@code nowNanos} timestamp; {@link #report()}
     * uses the active governor and the current time.
     */
    public static BitReport reportFor(ComputeGovernor governor, long nowNanos) {
        // With no active governor the result is an empty report with no findings, not an error.
        if (governor == null) {
            return BitReport.of(List.of());
        }
        List<BitFinding> findings = new ArrayList<>();
        ComputeBudget b = governor.budget();
        // Evaluation failures are reported regardless of auto-tune or observe-only mode.
        if (governor.evaluationFailures() > 0L) {
            // The message carries the failure count and lastFailureMessage(), and this finding is
            // added on every report while the count stays above zero.
            findings.add(BitFinding.of(GOVERNOR_EVALUATION_FAILED,
                "compute-governor", "governor.evaluation",
                "ComputeGovernor failed " + governor.evaluationFailures() + " evaluation(s): "
                    + governor.lastFailureMessage(),
                "0 evaluation failures",
                GOVERNOR_EVALUATION_FAILED.remediation()));
        }
        // A null budget, or one in neither auto-tune nor observe-only mode, skips every reduction
        // and floor check, but control still reaches the staleness checks below.
        if (b != null && (b.autoTune() || b.observeOnly())) {
            // Report reductions when effective < configured.
            if (b.effectiveAsyncNanos() < b.configuredAsyncNanos()) {
                // Budgets print as truncated whole milliseconds. Effective 2_500_000 ns against
                // configured 2_900_000 ns prints "2ms" for both, yet the finding is raised because
                // the comparison uses the raw nanos.
                findings.add(reducedFinding("asyncAllottedTime",
                    TimeUnit.NANOSECONDS.toMillis(b.effectiveAsyncNanos()) + "ms",
                    TimeUnit.NANOSECONDS.toMillis(b.configuredAsyncNanos()) + "ms",
                    b.asyncReason()));
            }
            if (b.effectiveSyncNanos() < b.configuredSyncNanos()) {
                findings.add(reducedFinding("syncAllottedTime",
                    TimeUnit.NANOSECONDS.toMillis(b.effectiveSyncNanos()) + "ms",
                    TimeUnit.NANOSECONDS.toMillis(b.configuredSyncNanos()) + "ms",
                    b.syncReason()));
            }
            if (b.effectivePromotionsPerTurn() < b.configuredPromotionsPerTurn()) {
                findings.add(reducedFinding("promotionsPerTurn",
                    String.valueOf(b.effectivePromotionsPerTurn()),
                    String.valueOf(b.configuredPromotionsPerTurn()),
                    b.promotionsReason()));
            }
            if (b.effectiveGenerationCap() < b.configuredGenerationCap()) {
                findings.add(reducedFinding("generationCap",
                    String.valueOf(b.effectiveGenerationCap()),
                    String.valueOf(b.configuredGenerationCap()),
                    b.generationReason()));
            }
            for (Map.Entry<String, Integer> e : b.regionHotCaps().entrySet()) {
                String region = e.getKey();
                int eff = e.getValue();
                // Only regions with an effective cap are walked, and a missing configured entry
                // defaults to the effective value. For example, eff 32 with no configured entry
                // gives cfg 32, and 32 < 32 is false, so nothing is reported.
                int cfg = b.regionConfiguredHotCaps().getOrDefault(region, eff);
                if (eff < cfg) {
                    findings.add(reducedFinding(
                        "regions." + region + ".activeChunkCap",
                        String.valueOf(eff),
                        String.valueOf(cfg),
                        b.hotCapReason(region)));
                }
            }
            // Floor warning: a governed knob stuck at its floor for sustained observation.
            long floorDuration = governor.maxDurationAtFloorNanos(nowNanos);
            // The threshold is inclusive: a hold of exactly FLOOR_WARNING_NANOS already warns. The
            // seconds in the message are truncated by toSeconds.
            if (floorDuration >= ComputeGovernor.FLOOR_WARNING_NANOS) {
                findings.add(BitFinding.of(GOVERNOR_KNOB_AT_FLOOR,
                    "compute-governor", "governor.floor",
                    "A compute governor knob has been held at its floor for "
                        + TimeUnit.NANOSECONDS.toSeconds(floorDuration) + "s.",
                    "< 600s at floor",
                    GOVERNOR_KNOB_AT_FLOOR.remediation()));
            }
        }
        // Staleness: a previously sampled signal frozen for over a minute.
        ComputeSignals signals = governor.lastSignals();
        // A null signal snapshot adds no staleness findings.
        if (signals != null) {
            checkStale(findings, "mspt", signals.mspt());
            checkStale(findings, "meanTps", signals.meanTps());
            checkStale(findings, "processCpuLoad", signals.processCpuLoad());
            checkStale(findings, "postGcTenuredUsedBytes", signals.postGcTenuredUsedBytes());
            checkStale(findings, "chunkLoadLatencyMs", signals.chunkLoadLatencyMs());
        }
        // Findings below WARNING leave the report HEALTHY, while a single WARNING or ERROR finding
        // is enough to mark it DEGRADED.
        boolean degraded = findings.stream().anyMatch(f -> f.severity() == System.Logger.Level.WARNING
            || f.severity() == System.Logger.Level.ERROR);
        return new BitReport(1, degraded ? BitHealth.DEGRADED : BitHealth.HEALTHY, findings);
    }

    /**
     * Shared builder for every reduction. The setting path doubles as the location under
     * performance.yml, the configured value becomes the expected value, and the GovernorReason
     * enters the message through string concatenation.
     */
    private static BitFinding reducedFinding(String path, String effective, String configured, GovernorReason reason) {
        return BitFinding.of(GOVERNOR_KNOB_REDUCED,
            "performance.yml",
            path,
            "Effective " + path + " is " + effective + " (configured " + configured + ", reason: " + reason + ").",
            configured,
            GOVERNOR_KNOB_REDUCED.remediation());
    }

    /**
     * A finding is raised only when the signal exists, reports itself stale and has been stale for
     * at least STALE_WARNING_NANOS. A signal stale for a shorter time adds nothing.
     */
    private static void checkStale(List<BitFinding> findings, String name, ComputeSignals.SampledSignal sig) {
        if (sig == null || !sig.isStale()) {
            return;
        }
        if (sig.staleForNanos() >= ComputeGovernor.STALE_WARNING_NANOS) {
            findings.add(BitFinding.of(GOVERNOR_SIGNAL_STALE,
                "compute-governor",
                "signals." + name,
                "Signal '" + name + "' has been stale for "
                    + TimeUnit.NANOSECONDS.toSeconds(sig.staleForNanos()) + "s; governed knobs are held.",
                "FRESH (< 60s)",
                GOVERNOR_SIGNAL_STALE.remediation()));
        }
    }
}
