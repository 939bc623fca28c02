/*
 * Holds the registry of config checks and runs them in registration order. Each check is
 * registered once per normalised id, by the static block or by register. The full run passes every
 * check through the throw-safe single-check run and concatenates the findings that survive the
 * severity policy into one report. That same single-check run backs the runner components and the
 * BuiltInTestable view, which read a fresh live snapshot and environment on every execution.
 * Shared state is the CHECKS list, the id map and the componentsRegistered flag.
 * registerComponents publishes earlier registrations to the runner, and any later registration is
 * published by register itself.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodes;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.BuiltInTestable;
import io.github.garmerio.bit.PbitResult;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBit;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.configuration.ActiveConfigs;
import io.github.garmerio.rtp.common.configuration.Configs;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Config-subsystem PBIT hub.
 *
 * <p>A config PBIT unit is an independently runnable {@link ConfigOwnerCheck}; this hub
 * holds the ordered list of them and drives the whole validation as the concatenation
 * of their findings.
 *
 * <p>{@link #YAML_SYNTAX} is the first unit: parse-failure findings for the snapshot's
 * unparsable paths.
 */
public final class ConfigPbit {

    /** Subsystem name of the config components. */
    public static final String SUBSYSTEM = "config";

    /** Timeout of one config component pass. */
    private static final long COMPONENT_TIMEOUT_MILLIS = 5_000L;

    /** Error for a file that does not parse as YAML. */
    public static final BitCode YAML_UNPARSABLE = RtpBitCodes.RTP.register(
            1001, "RTP_YAML_UNPARSABLE", System.Logger.Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Fix the YAML syntax in source; a reload keeps the running config until the file parses.");

    /** Warning for unsupported YAML in a file that RTP does not own. */
    public static final BitCode YAML_UNPARSABLE_UNOWNED = RtpBitCodes.RTP.register(
            1002, "RTP_YAML_UNSUPPORTED_UNOWNED", System.Logger.Level.WARNING, BitTier.PBIT, SUBSYSTEM, "",
            "RTP does not load this file, so it cannot break a reload; fix or remove it if it should be read.");

    /** The ordered unit list the run concatenates. */
    private static final List<ConfigOwnerCheck> CHECKS = new CopyOnWriteArrayList<>();

    /** Registered check ids, used to reject duplicates. */
    private static final Map<String, Boolean> COMPONENT_IDS = new ConcurrentHashMap<>();

    /** Whether newly registered checks are added to the runner as components at once. */
    private static volatile boolean componentsRegistered;

    /** The directory the command-line checker names; when set, the checks read it instead of the running plugin's. */
    private static volatile Path checkedRoot;

    /** YAML syntax unit: reports the snapshot's parse-failure map. */
    public static final ConfigOwnerCheck YAML_SYNTAX = new ConfigOwnerCheck() {
        @Override
        public String id() {
            return "yaml";
        }

        @Override
        public List<BitFinding> check(final ConfigSnapshot snapshot, final ConfigEnvironment environment) {
            final var findings = new ArrayList<BitFinding>();
            // Each parse failure yields one finding. Only a failure whose message key marks
            // unsupported YAML, in a file RTP does not own, becomes a warning. Every other failure
            // stays an error, including unsupported YAML in an owned file.
            snapshot.unparsable().forEach((path, message) -> {
                final var messageKey = snapshot.unparsableKeys().get(path);
                final var unsupported = messageKey != null && messageKey.startsWith("rtpYaml.unsupported.");
                // Ownership is resolved with this run's environment, so the bundled-resource
                // lookup uses its class loader.
                final var code = unsupported && !isOwned(path, environment)
                        ? YAML_UNPARSABLE_UNOWNED
                        : YAML_UNPARSABLE;
                findings.add(BitFinding.of(code, path, "", "YAML does not parse: " + message,
                        "YAML the RTP reader accepts", code.remediation()));
            });
            return findings;
        }
    };

    static {
        // Registration order is both run order and report order, so YAML syntax findings come
        // first. Going through register means any duplicate id among these is dropped.
        register(YAML_SYNTAX);
        DirectiveConfigCheck.owners().forEach(ConfigPbit::register);
        register(ConfigReferenceCheck.INSTANCE);
        register(ConfigConstraintCheck.INSTANCE);
        register(MessagesConfigCheck.INSTANCE);
        register(NetworkConfigCheck.INSTANCE);
        register(EffectsGroupValidator.INSTANCE);
    }

    private ConfigPbit() {
    }

    /** Adds an owner check unless its id is already registered; returns whether it was added. */
    public static boolean register(final ConfigOwnerCheck check) {
        Objects.requireNonNull(check, "check must not be null");
        final var id = normaliseId(check.id());
        // putIfAbsent claims the id atomically, so two concurrent registrations with the same id
        // add only one check. Ids are compared after trimming and lowercasing, so "Yaml " clashes
        // with "yaml".
        if (COMPONENT_IDS.putIfAbsent(id, Boolean.TRUE) != null) {
            return false;
        }
        CHECKS.add(check);
        // Before registerComponents has run, a check only joins CHECKS. Afterwards it also becomes
        // a runner component at once.
        if (componentsRegistered) {
            RtpBit.RUNNER.register(component(check));
        }
        return true;
    }

    /**
     * Whether RTP owns the snapshot-relative path: a directive owner file, a definitions
     * folder file, a path some registered check owns, or a bundled resource.
     */
    public static boolean isOwned(final String relativePath) {
        return isOwned(relativePath, ConfigEnvironment.HEADLESS);
    }

    private static boolean isOwned(final String relativePath, final ConfigEnvironment environment) {
        final var rel = ConfigSnapshot.normalise(relativePath);
        // Ownership is tested in this order: fixed directive owner files, the three definitions
        // folders, the owns method of each registered check, and finally a bundled resource with
        // the same relative path.
        if (DirectiveConfigCheck.OWNER_FILES.containsValue(rel)) {
            return true;
        }
        if (rel.startsWith("definitions/regions/")
                || rel.startsWith("definitions/worlds/")
                || rel.startsWith("definitions/effects/")) {
            return true;
        }
        for (final var check : CHECKS) {
            // The first registered check that claims the path settles ownership.
            if (check != YAML_SYNTAX && check.owns(rel)) {
                return true;
            }
        }
        // A null environment falls back to HEADLESS, whose loader is RTP's own.
        final var resources = environment == null ? ConfigEnvironment.HEADLESS : environment;
        // The normalised relative path is looked up as a resource name, so a file that mirrors a
        // resource bundled on that loader's classpath counts as owned.
        return resources.resources() != null
                && resources.resources().getResource(rel) != null;
    }

    /** Immutable snapshot of the registered owner checks, in run order. */
    public static List<ConfigOwnerCheck> checks() {
        // Returns a copy, so callers cannot change the registry and hold a stable list even while
        // registration continues.
        return List.copyOf(CHECKS);
    }

    /** Registers live component wrappers for every owner check. */
    public static void registerComponents() {
        // Once the flag is set, register adds each newly registered check to the runner itself.
        componentsRegistered = true;
        CHECKS.forEach(check -> RtpBit.RUNNER.register(component(check)));
    }

    /** Runs every registered check and aggregates the report. */
    public static BitReport run(final ConfigSnapshot snapshot, final ConfigEnvironment environment) {
        final var findings = new ArrayList<BitFinding>();
        // Iteration runs over a copy-on-write snapshot, so a check registered mid-run joins only
        // later runs.
        for (final var check : CHECKS) {
            // Each check runs isolated, so one that throws adds a COMPONENT_THROWN finding and the
            // rest still run.
            findings.addAll(run(check, snapshot, environment).findings());
        }
        return BitReport.of(findings);
    }

    /** Runs one check, throw-safe: a throwing check becomes an error COMPONENT_THROWN finding. */
    public static BitReport run(final ConfigOwnerCheck check, final ConfigSnapshot snapshot,
                                final ConfigEnvironment environment) {
        final var findings = new ArrayList<BitFinding>();
        // A null environment becomes HEADLESS, so checks never receive null inputs.
        final var inputs = environment == null ? ConfigEnvironment.HEADLESS : environment;
        try {
            final var raw = check.check(snapshot, inputs);
            // A null list and null entries from a check are ignored rather than reported.
            if (raw != null) {
                for (final var finding : raw) {
                    if (finding == null) {
                        continue;
                    }
                    // Each finding passes through the severity policy, and an empty Optional drops
                    // it. The report, and therefore the candidate gate, sees the policy's view
                    // rather than the raw check output.
                    BitSeverityPolicy.effectiveFinding(finding).ifPresent(findings::add);
                }
            }
        } catch (final RuntimeException ex) {
            // Only RuntimeException is caught; Errors propagate. The finding's source is the
            // component id, e.g. "config-yaml".
            findings.add(BitFinding.of(BitCodes.COMPONENT_THROWN, System.Logger.Level.ERROR, componentId(check), "",
                    "Config check threw " + ex.getClass().getSimpleName() + ": " + ex.getMessage(),
                    "a BitReport", BitCodes.COMPONENT_THROWN.remediation()));
        }
        return BitReport.of(findings);
    }

    /** Stable component id for one owner check. */
    public static String componentId(final ConfigOwnerCheck check) {
        // For example, the id " Messages " gives "config-messages".
        return "config-" + normaliseId(check.id());
    }

    static BitComponent component(final ConfigOwnerCheck check) {
        // The component is side-effect safe and has a 5,000 ms timeout. Its task reads a fresh
        // live snapshot and a live environment on every execution.
        return new BitComponent(componentId(check), SUBSYSTEM, BitTier.PBIT, BitSideEffect.SAFE,
                COMPONENT_TIMEOUT_MILLIS, () -> run(check, liveSnapshot(), ConfigEnvironment.live()));
    }

    /** BuiltInTestable view of one owner check. */
    public static BuiltInTestable asBuiltInTestable(final ConfigOwnerCheck check) {
        return new BuiltInTestable() {
            // Volatile because the executing thread writes it while other threads may read it. It
            // reads HEALTHY until the first execution.
            private volatile BitHealth health = BitHealth.HEALTHY;

            @Override
            public PbitResult executePbit() {
                final var start = System.nanoTime();
                final var report = run(check, liveSnapshot(), ConfigEnvironment.live());
                // Health mirrors the latest report, while the returned result separates only
                // FAILED from every other health.
                health = report.health();
                final var elapsed = System.nanoTime() - start;
                if (report.health() == BitHealth.FAILED) {
                    return PbitResult.failed(componentId(check), elapsed,
                            report.findings().size() + " finding(s)", null);
                }
                return PbitResult.ok(componentId(check), elapsed);
            }

            @Override
            public BitHealth getHealthStatus() {
                return health;
            }
        };
    }

    /**
     * Snapshot for job runs: the active configs' plugin directory, falling back to the
     * server accessor's plugin directory; an empty snapshot when neither resolves.
     */
    public static ConfigSnapshot liveSnapshot() {
        final var root = liveRoot();
        // With no resolvable root the checks get an empty snapshot, never null.
        return root == null ? ConfigSnapshot.of(Map.of()) : ConfigSnapshot.read(root);
    }

    /** Points the config checks at a directory (the checker's --config); null returns them to the running plugin's. */
    public static void checkRoot(final Path root) {
        checkedRoot = root;
    }

    /** The checked or running plugin's config root, or null when nothing resolves. */
    static Path liveRoot() {
        if (checkedRoot != null) {
            return checkedRoot;
        }
        final var configs = ActiveConfigs.get();
        // The active configs' directory takes precedence; the server accessor is consulted only
        // when no active configs or no directory are set.
        if (configs != null && configs.pluginDirectory != null) {
            return configs.pluginDirectory.toPath();
        }
        final var accessor = RTPRuntime.serverAccessor();
        final var directory = accessor == null ? null : accessor.getPluginDirectory();
        return directory == null ? null : directory.toPath();
    }

    private static String normaliseId(final String id) {
        // Ids are trimmed and lowercased with Locale.ROOT. A null or blank id throws, so register
        // rejects the check before touching the registry.
        final var value = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("config check id must not be blank");
        }
        return value;
    }
}
