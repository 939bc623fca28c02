package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.anvil.DynamicZstdBinding;
import io.github.garmerio.anvil.LinearRegionReader;
import io.github.garmerio.anvil.RegionFormatDetector;
import io.github.garmerio.bit.BitCodeRegistry;
import io.github.garmerio.bit.BitCodes;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.BuiltInTestable;
import io.github.garmerio.bit.NamespaceConflict;
import io.github.garmerio.bit.PbitResult;
import io.github.garmerio.rtp.common.action.ActionCbitCounters;
import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.action.ActionDefinitionValidator;
import io.github.garmerio.rtp.common.bit.config.ConfigPbit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Built-in component descriptors kept outside {@link RtpBit}. */
public final class RtpBitComponents {
    /**
     * 5_000 milliseconds, which is five seconds, is shared by every descriptor built in this
     * class.
     */
    private static final long COMPONENT_TIMEOUT_MILLIS = 5_000L;

    private static final BitComponent ACTION_DEFINITIONS = new BitComponent(
            "action-definitions",
            "action",
            BitTier.PBIT,
            BitSideEffect.SAFE,
            COMPONENT_TIMEOUT_MILLIS,
            RtpBitComponents::checkActionDefinitions);

    private static final BitComponent ACTION_CBIT = new BitComponent(
            "action-cbit",
            "action",
            BitTier.CBIT,
            BitSideEffect.SAFE,
            COMPONENT_TIMEOUT_MILLIS,
            ActionCbitCounters::report);

    /**
     * The check is a lambda, so hostEngineMissing is evaluated each time the check runs rather
     * than once at class load. When the engine is missing, the component's PBIT is skipped and an
     * OPTIONAL_UNAVAILABLE finding is reported instead.
     */
    private static final BitComponent ANVIL_ZSTD = anvilComponent(
            "anvil-zstd",
            () -> bitReport("anvil-zstd", DynamicZstdBinding.INSTANCE,
                    DynamicZstdBinding.hostEngineMissing()));

    /**
     * Uses the same host-engine probe as anvil-zstd, so both components switch to the
     * optional-unavailable report together.
     */
    private static final BitComponent ANVIL_LINEAR = anvilComponent(
            "anvil-linear",
            () -> bitReport("anvil-linear", LinearRegionReader.INSTANCE,
                    DynamicZstdBinding.hostEngineMissing()));

    /**
     * No optional flag is passed, so this component always runs its own PBIT through the
     * two-argument bitReport.
     */
    private static final BitComponent ANVIL_FORMAT_DETECTOR = anvilComponent(
            "anvil-format-detector",
            () -> bitReport("anvil-format-detector", RegionFormatDetector.INSTANCE));

    /**
     * Reads RtpBitCodes.REGISTRY when the check runs, so conflicts created after this class loads
     * are still reported.
     */
    private static final BitComponent BIT_NAMESPACES = new BitComponent(
            "bit-namespaces",
            "bit",
            BitTier.PBIT,
            BitSideEffect.SAFE,
            COMPONENT_TIMEOUT_MILLIS,
            () -> namespaceReport(RtpBitCodes.REGISTRY));

    /**
     * ACTION_CBIT is left out of this list, so defaults() returns only these five PBIT components.
     * registerDefaults adds the counter component separately.
     */
    private static final List<BitComponent> DEFAULTS = List.of(
            ACTION_DEFINITIONS,
            ANVIL_ZSTD,
            ANVIL_LINEAR,
            ANVIL_FORMAT_DETECTOR,
            BIT_NAMESPACES);

    private RtpBitComponents() {
    }

    /**
     * Registration order: the five defaults first, then the counter component and components owned
     * by other classes, and finally ConfigPbit's own components.
     */
    public static void registerDefaults() {
        for (BitComponent component : DEFAULTS) RtpBit.RUNNER.register(component);
        RtpBit.RUNNER.register(ACTION_CBIT);
        RtpBit.RUNNER.register(GovernorBitComponent.COMPUTE_GOVERNOR);
        RtpBit.RUNNER.register(TestBitCodes.ANVIL_LIVE_PARITY);
        RtpBit.RUNNER.register(PlatformHookBitComponent.PLATFORM_HOOKS);
        RtpBit.RUNNER.register(PipelineCbitCounters.PIPELINE_CBIT);
        RtpBit.RUNNER.register(CoreFallbackCbitCounters.CORE_FALLBACK_CBIT);
        ConfigPbit.registerComponents();
    }

    static List<BitComponent> defaults() { return DEFAULTS; }
    static BitComponent actionDefinitions() { return ACTION_DEFINITIONS; }

    private static BitComponent anvilComponent(String id, Callable<BitReport> check) {
        return new BitComponent(id, "anvil", BitTier.PBIT, BitSideEffect.SAFE,
                COMPONENT_TIMEOUT_MILLIS, check);
    }

    /**
     * Validator findings pass through BitSeverityPolicy.effectiveFinding, and an empty result
     * leaves that finding out of the report. Loader failures bypass the policy and always become
     * ERROR-level PBIT_FAILED findings located at the failing source.
     */
    private static BitReport checkActionDefinitions() {
        List<BitFinding> findings = new ArrayList<>();
        for (ActionConfigLoader.LoadedDefinition definition : ActionConfigLoader.loadedDefinitions()) {
            for (BitFinding finding : ActionDefinitionValidator.validate(
                    definition.id(), definition.values(), definition.source()).findings()) {
                BitSeverityPolicy.effectiveFinding(finding).ifPresent(findings::add);
            }
        }
        for (ActionConfigLoader.LoadFailure failure : ActionConfigLoader.loadFailures()) {
            findings.add(BitFinding.of(
                    BitCodes.PBIT_FAILED,
                    System.Logger.Level.ERROR,
                    failure.source(),
                    "",
                    failure.message(),
                    "valid action definition YAML",
                    BitCodes.PBIT_FAILED.remediation()));
        }
        return BitReport.of(findings);
    }

    /**
     * Produces one NAMESPACE_CONFLICT finding per conflict, located at the claimant and the
     * prefix. A registry with no conflicts gives a report with no findings.
     */
    static BitReport namespaceReport(BitCodeRegistry registry) {
        List<BitFinding> findings = new ArrayList<>();
        for (NamespaceConflict conflict : registry.conflicts()) {
            findings.add(BitFinding.of(
                    BitCodes.NAMESPACE_CONFLICT,
                    conflict.claimant(),
                    conflict.prefix(),
                    "BIT code prefix " + conflict.prefix() + " is reserved by "
                            + conflict.owner() + " and also claimed by " + conflict.claimant() + ".",
                    "one owner per prefix",
                    BitCodes.NAMESPACE_CONFLICT.remediation()));
        }
        return BitReport.of(findings);
    }

    /**
     * Maps a PBIT result and the component's health to at most one finding. A failed PBIT with
     * HEALTHY health gives an ERROR finding and FAILED health. A failed PBIT with DEGRADED health
     * gives a WARNING and stays DEGRADED. A passing PBIT with DEGRADED or FAILED health gives
     * HEALTH_DEGRADED or HEALTH_FAILED. A passing PBIT with HEALTHY health gives no findings.
     */
    static BitReport bitReport(String id, BuiltInTestable component) {
        PbitResult pbit = component.executePbit();
        BitHealth health = component.getHealthStatus();
        // Missing health counts as FAILED, so a passing PBIT with null health still yields a
        // HEALTH_FAILED finding.
        if (health == null) {
            health = BitHealth.FAILED;
        }

        List<BitFinding> findings = new ArrayList<>(1);
        if (!pbit.passed()) {
            System.Logger.Level severity = health == BitHealth.DEGRADED
                    ? System.Logger.Level.WARNING : System.Logger.Level.ERROR;
            findings.add(BitFinding.of(
                    BitCodes.PBIT_FAILED,
                    severity,
                    id,
                    "",
                    pbit.diagnosticMessage(),
                    "PBIT passes",
                    BitCodes.PBIT_FAILED.remediation()));
        } else if (health == BitHealth.DEGRADED) {
            findings.add(BitFinding.of(
                    BitCodes.HEALTH_DEGRADED,
                    id,
                    "",
                    "The component reports degraded health.",
                    "HEALTHY",
                    BitCodes.HEALTH_DEGRADED.remediation()));
        } else if (health == BitHealth.FAILED) {
            findings.add(BitFinding.of(
                    BitCodes.HEALTH_FAILED,
                    id,
                    "",
                    "The component reports failed health despite a passing PBIT.",
                    "HEALTHY",
                    BitCodes.HEALTH_FAILED.remediation()));
        }

        // DEGRADED is the only health that survives a failed PBIT; any other health with a failed
        // PBIT is reported as FAILED.
        BitHealth reportHealth = health;
        if (!pbit.passed() && health != BitHealth.DEGRADED) {
            reportHealth = BitHealth.FAILED;
        }
        return new BitReport(1, reportHealth, findings);
    }

    /**
     * When optionalMissing is true, the component's PBIT is never executed and component is not
     * used. The report is HEALTHY with a single OPTIONAL_UNAVAILABLE finding, so a missing
     * optional engine never fails startup.
     */
    static BitReport bitReport(String id, BuiltInTestable component, boolean optionalMissing) {
        if (!optionalMissing) {
            return bitReport(id, component);
        }
        BitFinding finding = BitFinding.of(
                BitCodes.OPTIONAL_UNAVAILABLE,
                id,
                "",
                "Host Zstandard engine is not present; safe live-load fallback is active.",
                "Optional Zstandard engine available",
                BitCodes.OPTIONAL_UNAVAILABLE.remediation());
        return new BitReport(1, BitHealth.HEALTHY, List.of(finding));
    }
}
