/*
 * Tracks how often each RTP core subsystem falls back after a non-fatal failure, and turns those
 * counts into a BIT report. Callers use a record method for their domain. Each call stores a
 * formatted "subject (reason)" string as that domain's latest detail and increments its counter.
 * The first such call also writes a warning log. The CORE_FALLBACK_CBIT component calls report(),
 * which builds one finding for each domain whose count is nonzero, in a fixed order, and passes
 * each through the severity policy. All state is static and shared process-wide until reset()
 * clears it.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.CbitCounter;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Shared failure domain for non-critical fallback observations across RTP core subsystems:
 * lifecycle cleanup, action dispatch, menu redeem, editor session, setup wizard, pregenerated chunk reads,
 * config/target lookup fallbacks, and test probe cleanup.
 */
public final class CoreFallbackCbitCounters {

    /**
     * Time budget in milliseconds handed to the BIT component below, so a report run is given up
     * to 5000 ms.
     */
    private static final long COMPONENT_TIMEOUT_MILLIS = 5000L;

    /**
     * Each code registers in the shared RTP registry with WARNING severity and the CBIT tier. Its
     * last argument is the remediation text that addFinding copies into every finding for that
     * code, so changing it changes what operators read.
     */
    public static final BitCode LIFECYCLE_CLEANUP_DEGRADED = RtpBitCodes.RTP.register(
            1811,
            "RTP_CBIT_LIFECYCLE_CLEANUP_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "core",
            "",
            "Inspect server logs for the first-trip stack trace during RTP startup, reload, migration, or shutdown."
    );

    public static final BitCode ACTION_DISPATCH_DEGRADED = RtpBitCodes.RTP.register(
            1812,
            "RTP_CBIT_ACTION_DISPATCH_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "action",
            "",
            "Check action definition commands, reservation lifecycle, and hook bindings in server logs."
    );

    public static final BitCode MENU_REDEEM_DEGRADED = RtpBitCodes.RTP.register(
            1813,
            "RTP_CBIT_MENU_REDEEM_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "menu",
            "",
            "Verify menu command tree synchronization and active configuration parsers."
    );

    public static final BitCode EDITOR_SESSION_DEGRADED = RtpBitCodes.RTP.register(
            1814,
            "RTP_CBIT_EDITOR_SESSION_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "editor",
            "",
            "Inspect web editor session telemetry, schema introspection, or cached config refresh logs."
    );

    public static final BitCode SETUP_WIZARD_DEGRADED = RtpBitCodes.RTP.register(
            1815,
            "RTP_CBIT_SETUP_WIZARD_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "setup",
            "",
            "Verify setup wizard world enumeration, diff preview, and configuration reload permissions."
    );

    public static final BitCode PREGEN_EXTRACTOR_DEGRADED = RtpBitCodes.RTP.register(
            1816,
            "RTP_CBIT_PREGEN_EXTRACTOR_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "fill",
            "",
            "Inspect region file format readers and world folder resolution for pregenerated chunk extraction."
    );

    public static final BitCode CONFIG_LOOKUP_DEGRADED = RtpBitCodes.RTP.register(
            1817,
            "RTP_CBIT_CONFIG_LOOKUP_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "config",
            "",
            "Check active configuration parsers and platform registry hooks for unexpected runtime lookup errors."
    );

    public static final BitCode TEST_PROBE_CLEANUP_DEGRADED = RtpBitCodes.RTP.register(
            1818,
            "RTP_CBIT_TEST_PROBE_CLEANUP_DEGRADED",
            System.Logger.Level.WARNING,
            BitTier.CBIT,
            "test",
            "",
            "Inspect IBIT test probe teardown and resource release paths (REQ-RTP-S-002, REQ-RTP-S-004)."
    );

    /**
     * The health-check entry for this class. Its id matches the source string that addFinding
     * stamps on each finding, and its report supplier is the static report() method, so running
     * the component reads the same shared counters the record methods write.
     */
    public static final BitComponent CORE_FALLBACK_CBIT = new BitComponent(
            "core-fallback-cbit",
            "core",
            BitTier.CBIT,
            BitSideEffect.SAFE,
            COMPONENT_TIMEOUT_MILLIS,
            CoreFallbackCbitCounters::report
    );

    /**
     * General observation counter with no domain of its own. It is bumped by observe(),
     * observe(long) and every report() call, and it is included in the observations() total.
     */
    private static final CbitCounter FALLBACK_OBSERVATIONS = new CbitCounter();
    /**
     * One counter per domain, each paired with a BitCode and a last-detail field. A record method
     * increments its counter, and report() and logFirstTrip read it through count().
     */
    private static final CbitCounter LIFECYCLE_CLEANUP = new CbitCounter();
    private static final CbitCounter ACTION_DISPATCH = new CbitCounter();
    private static final CbitCounter MENU_REDEEM = new CbitCounter();
    private static final CbitCounter EDITOR_SESSION = new CbitCounter();
    private static final CbitCounter SETUP_WIZARD = new CbitCounter();
    private static final CbitCounter PREGEN_EXTRACTOR = new CbitCounter();
    private static final CbitCounter CONFIG_LOOKUP = new CbitCounter();
    private static final CbitCounter TEST_PROBE_CLEANUP = new CbitCounter();

    /**
     * Only the most recent formatted detail per domain is kept; each record call overwrites it, so
     * with concurrent callers the last writer wins. The empty string means nothing has been
     * recorded since startup or the last reset().
     */
    private static volatile String lastLifecycleCleanupDetail = "";
    private static volatile String lastActionDispatchDetail = "";
    private static volatile String lastMenuRedeemDetail = "";
    private static volatile String lastEditorSessionDetail = "";
    private static volatile String lastSetupWizardDetail = "";
    private static volatile String lastPregenExtractorDetail = "";
    private static volatile String lastConfigLookupDetail = "";
    private static volatile String lastTestProbeCleanupDetail = "";

    private CoreFallbackCbitCounters() {
    }

    /**
     * Marks a generic observation without tripping any domain, so no finding or log is produced.
     */
    public static void observe() {
        FALLBACK_OBSERVATIONS.observe();
    }

    /**
     * Adds the given number of samples to the generic counter in one call, rather than calling
     * observe() repeatedly.
     */
    public static void observe(long samples) {
        FALLBACK_OBSERVATIONS.observe(samples);
    }

    /**
     * Sums the observations() of all nine counters. It does not read count(), so the value depends
     * on how CbitCounter tracks observations alongside increments.
     */
    public static long observations() {
        return FALLBACK_OBSERVATIONS.observations()
                + LIFECYCLE_CLEANUP.observations()
                + ACTION_DISPATCH.observations()
                + MENU_REDEEM.observations()
                + EDITOR_SESSION.observations()
                + SETUP_WIZARD.observations()
                + PREGEN_EXTRACTOR.observations()
                + CONFIG_LOOKUP.observations()
                + TEST_PROBE_CLEANUP.observations();
    }

    /**
     * True once the summed observations are positive. Because report() calls observe() each time,
     * this becomes true after any report run, even if no domain has tripped.
     */
    public static boolean isObserved() {
        return observations() > 0L;
    }

    /**
     * Formats the subject with the exception's simple class name and message. The detail is stored
     * before the counter rises, so a report that sees the new count normally finds its detail
     * already set. The exception itself is passed on so the first-trip log carries the stack
     * trace.
     */
    public static void recordLifecycleCleanupDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastLifecycleCleanupDetail = formatted;
        LIFECYCLE_CLEANUP.increment();
        logFirstTrip(LIFECYCLE_CLEANUP, LIFECYCLE_CLEANUP_DEGRADED, formatted, error);
    }

    /**
     * String variant for fallbacks without an exception. It follows the same store-then-increment
     * order, but passes a null error, so the first-trip log has no stack trace.
     */
    public static void recordLifecycleCleanupDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastLifecycleCleanupDetail = formatted;
        LIFECYCLE_CLEANUP.increment();
        logFirstTrip(LIFECYCLE_CLEANUP, LIFECYCLE_CLEANUP_DEGRADED, formatted, null);
    }

    /**
     * The remaining record pairs repeat the lifecycle pattern for their own counter, detail field
     * and code. A new domain needs all of these, plus a reset line and a report block.
     */
    public static void recordActionDispatchDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastActionDispatchDetail = formatted;
        ACTION_DISPATCH.increment();
        logFirstTrip(ACTION_DISPATCH, ACTION_DISPATCH_DEGRADED, formatted, error);
    }

    public static void recordActionDispatchDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastActionDispatchDetail = formatted;
        ACTION_DISPATCH.increment();
        logFirstTrip(ACTION_DISPATCH, ACTION_DISPATCH_DEGRADED, formatted, null);
    }

    public static void recordMenuRedeemDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastMenuRedeemDetail = formatted;
        MENU_REDEEM.increment();
        logFirstTrip(MENU_REDEEM, MENU_REDEEM_DEGRADED, formatted, error);
    }

    public static void recordMenuRedeemDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastMenuRedeemDetail = formatted;
        MENU_REDEEM.increment();
        logFirstTrip(MENU_REDEEM, MENU_REDEEM_DEGRADED, formatted, null);
    }

    public static void recordEditorSessionDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastEditorSessionDetail = formatted;
        EDITOR_SESSION.increment();
        logFirstTrip(EDITOR_SESSION, EDITOR_SESSION_DEGRADED, formatted, error);
    }

    public static void recordEditorSessionDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastEditorSessionDetail = formatted;
        EDITOR_SESSION.increment();
        logFirstTrip(EDITOR_SESSION, EDITOR_SESSION_DEGRADED, formatted, null);
    }

    public static void recordSetupWizardDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastSetupWizardDetail = formatted;
        SETUP_WIZARD.increment();
        logFirstTrip(SETUP_WIZARD, SETUP_WIZARD_DEGRADED, formatted, error);
    }

    public static void recordSetupWizardDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastSetupWizardDetail = formatted;
        SETUP_WIZARD.increment();
        logFirstTrip(SETUP_WIZARD, SETUP_WIZARD_DEGRADED, formatted, null);
    }

    public static void recordPregenExtractorDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastPregenExtractorDetail = formatted;
        PREGEN_EXTRACTOR.increment();
        logFirstTrip(PREGEN_EXTRACTOR, PREGEN_EXTRACTOR_DEGRADED, formatted, error);
    }

    public static void recordPregenExtractorDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastPregenExtractorDetail = formatted;
        PREGEN_EXTRACTOR.increment();
        logFirstTrip(PREGEN_EXTRACTOR, PREGEN_EXTRACTOR_DEGRADED, formatted, null);
    }

    public static void recordConfigLookupDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastConfigLookupDetail = formatted;
        CONFIG_LOOKUP.increment();
        logFirstTrip(CONFIG_LOOKUP, CONFIG_LOOKUP_DEGRADED, formatted, error);
    }

    public static void recordConfigLookupDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastConfigLookupDetail = formatted;
        CONFIG_LOOKUP.increment();
        logFirstTrip(CONFIG_LOOKUP, CONFIG_LOOKUP_DEGRADED, formatted, null);
    }

    public static void recordTestProbeCleanupDegraded(String subject, Throwable error) {
        String formatted = formatDetail(subject, error);
        lastTestProbeCleanupDetail = formatted;
        TEST_PROBE_CLEANUP.increment();
        logFirstTrip(TEST_PROBE_CLEANUP, TEST_PROBE_CLEANUP_DEGRADED, formatted, error);
    }

    public static void recordTestProbeCleanupDegraded(String subject, String detail) {
        String formatted = formatDetail(subject, detail);
        lastTestProbeCleanupDetail = formatted;
        TEST_PROBE_CLEANUP.increment();
        logFirstTrip(TEST_PROBE_CLEANUP, TEST_PROBE_CLEANUP_DEGRADED, formatted, null);
    }

    /**
     * Returns the domain's trip count through count(), separate from the observations() total, and
     * the same value report() tests against zero.
     */
    public static long lifecycleCleanupCount() {
        return LIFECYCLE_CLEANUP.count();
    }

    public static long actionDispatchCount() {
        return ACTION_DISPATCH.count();
    }

    public static long menuRedeemCount() {
        return MENU_REDEEM.count();
    }

    public static long editorSessionCount() {
        return EDITOR_SESSION.count();
    }

    public static long setupWizardCount() {
        return SETUP_WIZARD.count();
    }

    public static long pregenExtractorCount() {
        return PREGEN_EXTRACTOR.count();
    }

    public static long configLookupCount() {
        return CONFIG_LOOKUP.count();
    }

    public static long testProbeCleanupCount() {
        return TEST_PROBE_CLEANUP.count();
    }

    /**
     * Returns the latest formatted detail for the domain, or the empty string before any trip or
     * after reset().
     */
    public static String lastLifecycleCleanupDetail() {
        return lastLifecycleCleanupDetail;
    }

    public static String lastActionDispatchDetail() {
        return lastActionDispatchDetail;
    }

    public static String lastMenuRedeemDetail() {
        return lastMenuRedeemDetail;
    }

    public static String lastEditorSessionDetail() {
        return lastEditorSessionDetail;
    }

    public static String lastSetupWizardDetail() {
        return lastSetupWizardDetail;
    }

    public static String lastPregenExtractorDetail() {
        return lastPregenExtractorDetail;
    }

    public static String lastConfigLookupDetail() {
        return lastConfigLookupDetail;
    }

    public static String lastTestProbeCleanupDetail() {
        return lastTestProbeCleanupDetail;
    }

    /**
     * Builds the report from the current counts without resetting anything, so findings repeat on
     * every run until reset() is called.
     */
    public static BitReport report() {
        // Each report run counts as a generic observation, which is why isObserved() turns true
        // after the first check.
        FALLBACK_OBSERVATIONS.observe();
        List<BitFinding> findings = new ArrayList<>();
        // Each count is read once into a local, and that same value is printed in the message. For
        // example, after three lifecycle trips the last of which was "worldA (IOException:
        // denied)", the message reads "Core lifecycle or task cleanup degraded 3 time(s); last:
        // worldA (IOException: denied).".
        long lifecycleCount = LIFECYCLE_CLEANUP.count();
        if (lifecycleCount > 0L) {
            addFinding(findings, LIFECYCLE_CLEANUP_DEGRADED, "core.fallback.lifecycle",
                    "Core lifecycle or task cleanup degraded " + lifecycleCount + " time(s); last: "
                            + lastLifecycleCleanupDetail + ".",
                    "clean lifecycle task execution and shutdown");
        }
        // Blocks run in a fixed domain order, so findings appear in the list in this order. A
        // domain with a zero count adds nothing.
        long actionCount = ACTION_DISPATCH.count();
        if (actionCount > 0L) {
            addFinding(findings, ACTION_DISPATCH_DEGRADED, "core.fallback.action",
                    "Action dispatch or reservation cleanup degraded " + actionCount + " time(s); last: "
                            + lastActionDispatchDetail + ".",
                    "action commands and reservation releases complete without throwing");
        }
        long menuCount = MENU_REDEEM.count();
        if (menuCount > 0L) {
            addFinding(findings, MENU_REDEEM_DEGRADED, "core.fallback.menu",
                    "Menu redeem or option lookup degraded " + menuCount + " time(s); last: " + lastMenuRedeemDetail + ".",
                    "menu command and config queries resolve without throwing");
        }
        long editorCount = EDITOR_SESSION.count();
        if (editorCount > 0L) {
            addFinding(findings, EDITOR_SESSION_DEGRADED, "core.fallback.editor",
                    "Editor session serialization or cache refresh degraded " + editorCount + " time(s); last: "
                            + lastEditorSessionDetail + ".",
                    "editor session payload and cache updates succeed cleanly");
        }
        long setupCount = SETUP_WIZARD.count();
        if (setupCount > 0L) {
            addFinding(findings, SETUP_WIZARD_DEGRADED, "core.fallback.setup",
                    "Setup wizard probe or apply fallback tripped " + setupCount + " time(s); last: "
                            + lastSetupWizardDetail + ".",
                    "setup wizard world lookup, preview, and reload complete cleanly");
        }
        long pregenCount = PREGEN_EXTRACTOR.count();
        if (pregenCount > 0L) {
            addFinding(findings, PREGEN_EXTRACTOR_DEGRADED, "core.fallback.pregen",
                    "Pregenerated biome/chunk extractor fallback tripped " + pregenCount + " time(s); last: "
                            + lastPregenExtractorDetail + ".",
                    "region folder and column probes read without throwing");
        }
        long configCount = CONFIG_LOOKUP.count();
        if (configCount > 0L) {
            addFinding(findings, CONFIG_LOOKUP_DEGRADED, "core.fallback.config",
                    "Runtime config or target lookup fallback tripped " + configCount + " time(s); last: "
                            + lastConfigLookupDetail + ".",
                    "config parser and target status queries succeed without throwing");
        }
        long testCleanupCount = TEST_PROBE_CLEANUP.count();
        if (testCleanupCount > 0L) {
            addFinding(findings, TEST_PROBE_CLEANUP_DEGRADED, "core.fallback.testCleanup",
                    "Test probe cleanup or teardown degraded " + testCleanupCount + " time(s); last: "
                            + lastTestProbeCleanupDetail + ".",
                    "test probe finally/cleanup blocks release all resources cleanly");
        }
        // With no domain tripped, or every finding dropped by the policy, the report is built from
        // an empty list.
        return BitReport.of(findings);
    }

    /**
     * Clears every counter and sets each detail back to the empty string. The next record call per
     * domain then counts as a first trip again and logs.
     */
    public static void reset() {
        FALLBACK_OBSERVATIONS.reset();
        LIFECYCLE_CLEANUP.reset();
        ACTION_DISPATCH.reset();
        MENU_REDEEM.reset();
        EDITOR_SESSION.reset();
        SETUP_WIZARD.reset();
        PREGEN_EXTRACTOR.reset();
        CONFIG_LOOKUP.reset();
        TEST_PROBE_CLEANUP.reset();
        // Details are cleared after the counters. A report running at the same moment can
        // therefore pair a zero count with an old detail, but a zero count skips that block.
        lastLifecycleCleanupDetail = "";
        lastActionDispatchDetail = "";
        lastMenuRedeemDetail = "";
        lastEditorSessionDetail = "";
        lastSetupWizardDetail = "";
        lastPregenExtractorDetail = "";
        lastConfigLookupDetail = "";
        lastTestProbeCleanupDetail = "";
    }

    /**
     * Logs only when the counter reads exactly 1 right after the caller's increment, meaning the
     * first trip since startup or reset(). Later trips update only the count and the last detail,
     * which keeps repeated fallbacks from flooding the log.
     */
    private static void logFirstTrip(CbitCounter counter, BitCode code, String formattedDetail, Throwable error) {
        if (counter.count() == 1L) {
            String msg = "[RTP cbit] " + code.key() + " first trip: " + formattedDetail;
            // When an exception is present, the overload that takes the Throwable is used, so the
            // stack trace goes to the log. Otherwise only the message is written.
            if (error != null) {
                RTPRuntime.log(Level.WARNING, msg, error);
            } else {
                RTPRuntime.log(Level.WARNING, msg);
            }
        }
    }

    /**
     * Builds a finding with the code's default severity and remediation, the fixed source id, a
     * dotted path per domain, the message, and a description of the expected healthy state.
     */
    private static void addFinding(
            List<BitFinding> findings,
            BitCode code,
            String path,
            String message,
            String expected
    ) {
        BitFinding finding = BitFinding.of(
                code,
                code.defaultSeverity(),
                "core-fallback-cbit",
                path,
                message,
                expected,
                code.remediation()
        );
        // The severity policy may change or suppress the finding. An empty Optional means the
        // finding is left out of the report, even though the count stays nonzero.
        BitSeverityPolicy.effectiveFinding(finding).ifPresent(findings::add);
    }

    /**
     * Shared subject handling: a null or blank subject becomes "<unknown>", and any other subject
     * is trimmed.
     */
    private static String formatDetail(String subject, Throwable error) {
        String s = subject != null && !subject.isBlank() ? subject.trim() : "<unknown>";
        // Null error example: subject " spawn " gives "spawn (fallback)".
        if (error == null) {
            return s + " (fallback)";
        }
        // Example: subject "worldA" with an IOException whose message is "denied" gives "worldA
        // (IOException: denied)". A null message is joined as the text "null".
        return s + " (" + error.getClass().getSimpleName() + ": " + error.getMessage() + ")";
    }

    /**
     * String variant: a null or blank detail becomes "fallback", and any other detail is trimmed.
     * For example, subject null with detail "  " gives "<unknown> (fallback)", and "menu" with "
     * bad key " gives "menu (bad key)".
     */
    private static String formatDetail(String subject, String detail) {
        String s = subject != null && !subject.isBlank() ? subject.trim() : "<unknown>";
        String d = detail != null && !detail.isBlank() ? detail.trim() : "fallback";
        return s + " (" + d + ")";
    }
}
