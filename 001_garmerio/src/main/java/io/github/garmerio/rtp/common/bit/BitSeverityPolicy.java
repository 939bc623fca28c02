/*
 * Holds the process-wide severity policy for BIT findings. load and loadFromConfig parse the
 * strictness flags and per-code overrides into one immutable State, swapped in through a volatile
 * field, and effective and effectiveFinding read a single snapshot of it to pick the severity to
 * report. Codes marked through stagedConfig go into a separate concurrent set that no reload
 * clears. Override keys not yet registered are kept until reportUnresolvedOverrides marks startup
 * complete and warns about those still unknown; after that, load warns about them at once.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodeRegistry;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitLevels;
import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.common.action.ActionCbitCounters;
import io.github.garmerio.rtp.common.configuration.ConfigParser;
import io.github.garmerio.rtp.common.configuration.enums.BitKeys;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/** Process-local BIT reporting policy loaded from {@code advanced/bit.yml}. */
public final class BitSeverityPolicy {

    /**
     * effective lowers these codes to WARNING unless strictActions is on; the entries are upper
     * case, and lookups upper-case the code first.
     */
    private static final Set<String> STRUCTURAL_ACTION_CODES = Set.of(
            "ACTION_UNKNOWN_LIFECYCLE_STAGE",
            "ACTION_UNKNOWN_STEP_KEY",
            "ACTION_UNKNOWN_ACTION_NAME",
            "ACTION_UNKNOWN_GATE_TYPE",
            "ACTION_UNKNOWN_TRIGGER_TYPE",
            "ACTION_PLACEHOLDER_OUT_OF_SCOPE",
            "ACTION_SCOREBOARD_MANAGED_TYPO",
            "ACTION_GATE_EXPRESSION_INVALID",
            "ACTION_UNKNOWN_GATE_SUBKEY",
            "ACTION_MISSING_GATE_SUBKEY",
            "ACTION_UNKNOWN_REGION",
            "ACTION_SCHEMATIC_UNRESOLVED",
            "ACTION_PAYLOAD_UNBALANCED",
            "ACTION_PAYLOAD_JSON_INVALID"
    );

    /**
     * OFF is allowed so an override can silence a finding; ALL parses as a level but is not in
     * this set, so load rejects it with an invalid-severity warning.
     */
    private static final Set<System.Logger.Level> CONFIGURABLE_LEVELS = Set.of(
            System.Logger.Level.ERROR,
            System.Logger.Level.WARNING,
            System.Logger.Level.INFO,
            System.Logger.Level.DEBUG,
            System.Logger.Level.TRACE,
            System.Logger.Level.OFF
    );
    /**
     * Filled only by stagedConfig and never cleared by resetDefaults or load, so marks last for
     * the life of the process.
     */
    private static final Set<String> STAGED_CONFIG_CODES = ConcurrentHashMap.newKeySet();
    /**
     * Decides whether load warns about unregistered override keys immediately or leaves them for
     * reportUnresolvedOverrides; resetDefaults sets it back to false, so the deferred report can
     * run again.
     */
    private static volatile boolean startupComplete;

    /**
     * Always replaced whole and never mutated, so a reader that copies the field once sees flags
     * and maps from the same load.
     */
    private static volatile State state = new State(false, false, Map.of(), Map.of());

    private BitSeverityPolicy() { }

    /**
     * Clears the startup flag, strictness and overrides, and restores the gate sample minimum of
     * 200, the same default loadFromConfig uses.
     */
    public static void resetDefaults() {
        startupComplete = false;
        state = new State(false, false, Map.of(), Map.of());
        ActionCbitCounters.setMinimumGateSamples(200);
    }

    public static boolean strictActions() {
        return state.strictActions();
    }

    public static boolean strictConfig() {
        return state.strictConfig();
    }

    /** Marks a code as a staged config code and returns it. */
    public static BitCode stagedConfig(BitCode code) {
        // Stored upper case with Locale.ROOT; returning the same code lets the call wrap a code
        // inline.
        STAGED_CONFIG_CODES.add(code.key().toUpperCase(Locale.ROOT));
        return code;
    }

    public static boolean isStagedConfigCode(String code) {
        // Input is trimmed and upper-cased, so " bit_x " matches a stored "BIT_X"; null gives
        // false.
        return code != null && STAGED_CONFIG_CODES.contains(code.trim().toUpperCase(Locale.ROOT));
    }

    /** True if the code is one of the structural action finding codes. */
    public static boolean isStructuralActionCode(String code) {
        return code != null && STRUCTURAL_ACTION_CODES.contains(code.trim().toUpperCase(Locale.ROOT));
    }

    public static void load(boolean strictActions, Map<?, ?> rawOverrides) {
        // The two-argument form leaves strictConfig off.
        load(strictActions, false, rawOverrides);
    }

    /** Loads strictness gates and validates raw override keys and levels against the registry. */
    public static void load(boolean strictActions, boolean strictConfig, Map<?, ?> rawOverrides) {
        BitCodeRegistry registry = RtpBitCodes.initialiseOwners();
        // Used only to suggest a close registered key when an override names an unknown code.
        Vocabulary registeredCodes = new Vocabulary(
                "registered BIT code",
                registry.codes().stream().map(BitCode::key).toList()
        );
        // Both maps are built fresh on each call, so a reload replaces the earlier overrides
        // instead of merging with them.
        Map<String, System.Logger.Level> overrides = new TreeMap<>();
        Map<String, String> unresolved = new TreeMap<>();
        if (rawOverrides != null) {
            for (Map.Entry<?, ?> entry : rawOverrides.entrySet()) {
                // Keys are normalised, so " bit_foo " becomes "BIT_FOO"; a null key becomes
                // "NULL".
                String key = String.valueOf(entry.getKey()).trim().toUpperCase(Locale.ROOT);
                Optional<BitCode> code = registry.byKey(key);
                String configuredLevel = String.valueOf(entry.getValue()).trim().toUpperCase(Locale.ROOT);
                System.Logger.Level level = null;
                try {
                    // Enum lookup needs an exact constant name, so "warn" becomes "WARN", fails,
                    // is logged, and the entry is skipped; a null value becomes "NULL" and fails
                    // the same way.
                    level = System.Logger.Level.valueOf(configuredLevel);
                } catch (IllegalArgumentException invalidLevel) {
                    logInvalidLevel(entry.getKey(), configuredLevel);
                }
                if (level == null) continue;
                if (!CONFIGURABLE_LEVELS.contains(level)) {
                    logInvalidLevel(entry.getKey(), configuredLevel);
                    continue;
                }
                if (code.isPresent()) {
                    // Stored under the registry's own key for that code.
                    overrides.put(code.get().key(), level);
                } else {
                    // Accept and retain the level until every provider has registered; an absent code is not
                    // conclusive before startup. A finding applies it if registered, and startup reports stale keys.
                    String suggestion = registeredCodes.suggest(key).orElse("");
                    // Kept in overrides as well, so effective applies it if the code registers
                    // later.
                    overrides.put(key, level);
                    unresolved.put(key, suggestion);
                    // After startup the deferred report has already run, so the warning is logged
                    // here.
                    if (startupComplete) {
                        logUnregisteredOverride(String.valueOf(entry.getKey()), suggestion);
                    }
                }
            }
        }
        // The maps are copied into immutable ones, and a single assignment publishes the new
        // snapshot.
        state = new State(strictActions, strictConfig, Map.copyOf(overrides), Map.copyOf(unresolved));
    }

    /** Marks startup complete and, on the first call, reports override keys that are still unregistered. */
    public static void reportUnresolvedOverrides() {
        boolean alreadyComplete = startupComplete;
        startupComplete = true;
        // Only the first call after startup or a reset reports; later calls just keep the flag
        // set.
        if (alreadyComplete) return;
        BitCodeRegistry registry = RtpBitCodes.initialiseOwners();
        state.unresolvedOverrides().forEach((key, suggestion) -> {
            // The registry is checked again, so keys registered since load are not reported.
            if (registry.byKey(key).isEmpty()) logUnregisteredOverride(key, suggestion);
        });
    }

    public static void loadFromConfig(ConfigParser<BitKeys> parser) {
        if (parser == null) {
            // A missing parser means defaults rather than a partial load.
            resetDefaults();
            return;
        }
        // The sample minimum is set before load; a bad or non-positive value falls back to 200.
        ActionCbitCounters.setMinimumGateSamples(positiveInt(parser.getConfigValue(BitKeys.gateOutcomeSamples, 200)));
        load(bool(parser.getConfigValue(BitKeys.strictActions, false)),
                bool(parser.getConfigValue(BitKeys.strictConfig, false)),
                parser.getMap(BitKeys.overrides));
    }

    private static boolean bool(Object raw) {
        // Booleans are used directly and anything else goes through parseBoolean, so "yes" or null
        // gives false.
        return raw instanceof Boolean value ? value : Boolean.parseBoolean(String.valueOf(raw));
    }

    private static int positiveInt(Object raw) {
        int value;
        try {
            // Numbers are truncated (12.9 gives 12) and strings are trimmed (" 50 " gives 50).
            value = raw instanceof Number number ? number.intValue() : Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException invalidValue) {
            io.github.garmerio.rtp.common.RTP.log(Level.WARNING,
                    "[RTP bit] advanced/bit.yml gateOutcomeSamples must be a positive integer; using 200",
                    invalidValue);
            return 200;
        }
        // Zero or a negative value is replaced by 200 with a warning.
        if (value > 0) return value;
        io.github.garmerio.rtp.common.RTP.log(Level.WARNING,
                "[RTP bit] advanced/bit.yml gateOutcomeSamples must be positive; using 200");
        return 200;
    }

    /**
     * Effective severity for a finding:
     * explicit override; otherwise structural actions follow strict-actions and staged-config
     * ERRORs follow strict-config, while other findings keep their authored severity.
     */
    public static Optional<System.Logger.Level> effective(BitFinding finding) {
        if (finding == null) return Optional.empty();
        State current = state;
        System.Logger.Level override = current.overrides().get(finding.code().trim().toUpperCase(Locale.ROOT));
        // An OFF override yields empty, which callers treat as silenced.
        if (override == System.Logger.Level.OFF) return Optional.empty();
        if (override != null) return Optional.of(override);
        // Example: with strictActions off, ACTION_UNKNOWN_STEP_KEY becomes WARNING whatever its
        // authored severity, so an INFO finding is raised to WARNING as well.
        if (!current.strictActions()
                && STRUCTURAL_ACTION_CODES.contains(finding.code().toUpperCase(Locale.ROOT))) {
            return Optional.of(System.Logger.Level.WARNING);
        }
        // Only ERROR is lowered here; a staged-config finding at WARNING or below keeps its
        // authored level.
        if (!current.strictConfig()
                && finding.severity() == System.Logger.Level.ERROR
                && isStagedConfigCode(finding.code())) {
            return Optional.of(System.Logger.Level.WARNING);
        }
        return Optional.of(finding.severity());
    }

    /** Returns the finding with its effective severity applied, or empty if silenced. */
    public static Optional<BitFinding> effectiveFinding(BitFinding finding) {
        Optional<System.Logger.Level> severity = effective(finding);
        if (severity.isEmpty()) return Optional.empty();
        // An unchanged severity returns the original object without rebuilding it.
        if (severity.get() == finding.severity()) return Optional.of(finding);
        var code = RtpBitCodes.REGISTRY.byKey(finding.code()).orElse(null);
        // Rebuilding needs the registered BitCode; when the code is not in the registry, the
        // finding is returned with its authored severity.
        if (code == null) return Optional.of(finding);
        return Optional.of(BitFinding.of(code, severity.get(), finding.source(), finding.path(),
                finding.message(), finding.expected(), finding.suggestion()));
    }
    public static Level toJul(System.Logger.Level level) {
        // Delegates the mapping to java.util.logging levels to BitLevels.
        return BitLevels.toJul(level);
    }

    private static void logInvalidLevel(Object key, String configuredLevel) {
        io.github.garmerio.rtp.common.RTP.log(Level.WARNING,
                "[RTP bit] advanced/bit.yml overrides." + key + " ignored: invalid severity "
                        + configuredLevel + "; use ERROR, WARNING, INFO, DEBUG, TRACE or OFF");
    }

    private static void logUnregisteredOverride(String key, String suggestion) {
        // A blank suggestion adds nothing to the warning.
        String didYouMean = suggestion.isBlank() ? "" : "; did you mean " + suggestion + "?";
        io.github.garmerio.rtp.common.RTP.log(Level.WARNING,
                "[RTP bit] advanced/bit.yml overrides." + key + " ignored: unregistered BIT code" + didYouMean);
    }

    /**
     * Immutable snapshot; overrides includes keys still unregistered, and unresolvedOverrides maps
     * each of those keys to its suggestion.
     */
    private record State(boolean strictActions, boolean strictConfig,
                         Map<String, System.Logger.Level> overrides,
                         Map<String, String> unresolvedOverrides) { }
}
