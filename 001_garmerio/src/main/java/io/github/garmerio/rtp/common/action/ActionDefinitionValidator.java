/*
 * Checks a parsed action definition, given as nested maps or YAML sections, without running it,
 * and collects findings into a BitReport instead of throwing. validate fans out by top-level key:
 * lifecycle stages, subcommands and confinement feed one recursive walk over steps, actions, gates
 * and payloads, while placement and triggers get their own checks. Each level of the walk passes
 * down a KeyPath naming where it is and a set of placeholder tokens allowed there, which grows as
 * the walk enters gates, FOR_EACH blocks or fan-out commands. Checks for scoreboards, regions and
 * schematic files read an Environment snapshot, and each is skipped when that part of the snapshot
 * is absent.
 */
package io.github.garmerio.rtp.common.action;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.KeyPath;
import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Validation for hand-authored RTP action YAML. */
public final class ActionDefinitionValidator {
    /**
     * Scope string passed to every BitCode registration below, so all codes in this class share
     * one scope.
     */
    private static final String ACTION_CODE_SCOPE = "action";
    /**
     * Used both as the root segment of every finding path and as the fallback key for a
     * subcommand's action list when it has no run key.
     */
    private static final String ACTIONS_KEY = "actions";

    private static final String COMMAND_KEY = "command";
    private static final String EXECUTE_KEY = "execute";

    /**
     * Used in three roles: a nested action list inside a step or action map, the fallback command
     * key of a command gate, and the preferred action list of a subcommand.
     */
    private static final String RUN_KEY = "run";
    private static final String REGION_KEY = "region";
    /**
     * Built from the enum constant names, so the accepted trigger spellings follow the enum
     * exactly; left package-private so other code in this package can use the same list.
     */
    static final Vocabulary TRIGGER_TYPES = new Vocabulary(
            "trigger type",
            Arrays.stream(PhysicalTriggerSpec.TriggerType.values()).map(Enum::name).toList());
    /**
     * Each code is registered once, when the class loads, with its own number; all use ERROR level
     * except PLACEHOLDER_UNKNOWN and SCOREBOARD_OBJECTIVE_MISSING, which are WARNING.
     */
    public static final BitCode UNKNOWN_LIFECYCLE_STAGE = RtpBitCodes.ACTION.register(
            2001, "ACTION_UNKNOWN_LIFECYCLE_STAGE", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Rename the stage to one listed in expected; unknown stages never run.");
    public static final BitCode UNKNOWN_STEP_KEY = RtpBitCodes.ACTION.register(
            2002, "ACTION_UNKNOWN_STEP_KEY", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Rename the step key to one listed in expected; unknown keys are dropped at load.");
    public static final BitCode UNKNOWN_ACTION_NAME = RtpBitCodes.ACTION.register(
            2003, "ACTION_UNKNOWN_ACTION_NAME", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use an ACTION: name listed in expected; unknown names are ignored during loading.");
    public static final BitCode UNKNOWN_GATE_TYPE = RtpBitCodes.ACTION.register(
            2004, "ACTION_UNKNOWN_GATE_TYPE", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use a gate type listed in expected; unknown gates always evaluate false.");
    public static final BitCode UNKNOWN_TRIGGER_TYPE = RtpBitCodes.ACTION.register(
            2005, "ACTION_UNKNOWN_TRIGGER_TYPE", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use a trigger type listed in expected; triggers with unknown types are skipped.");
    public static final BitCode PLACEHOLDER_OUT_OF_SCOPE = RtpBitCodes.ACTION.register(
            2006, "ACTION_PLACEHOLDER_OUT_OF_SCOPE", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use this placeholder only in the lifecycle stage or action scope that provides it.");
    public static final BitCode PLACEHOLDER_UNKNOWN = RtpBitCodes.ACTION.register(
            2007, "ACTION_PLACEHOLDER_UNKNOWN", System.Logger.Level.WARNING, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Check the placeholder spelling; metadata-defined tokens are not validated as known tokens.");
    public static final BitCode SCOREBOARD_MANAGED_TYPO = RtpBitCodes.ACTION.register(
            2008, "ACTION_SCOREBOARD_MANAGED_TYPO", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use the suggested RTP-managed scoreboard objective or choose an external objective.");
    public static final BitCode SCOREBOARD_OBJECTIVE_MISSING = RtpBitCodes.ACTION.register(
            2009, "ACTION_SCOREBOARD_OBJECTIVE_MISSING", System.Logger.Level.WARNING, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Create the scoreboard objective on the server or correct its name.");
    public static final BitCode GATE_EXPRESSION_INVALID = RtpBitCodes.ACTION.register(
            2010, "ACTION_GATE_EXPRESSION_INVALID", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use a numeric comparison, exact number, or inclusive min..max range accepted by GateExpressionParser.");
    public static final BitCode UNKNOWN_GATE_SUBKEY = RtpBitCodes.ACTION.register(
            2011, "ACTION_UNKNOWN_GATE_SUBKEY", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Use a gate field listed in expected; gate field names are case-sensitive.");
    public static final BitCode MISSING_GATE_SUBKEY = RtpBitCodes.ACTION.register(
            2012, "ACTION_MISSING_GATE_SUBKEY", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Add the required gate field or one of the listed alternatives.");
    public static final BitCode UNKNOWN_REGION = RtpBitCodes.ACTION.register(
            2013, "ACTION_UNKNOWN_REGION", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Choose a region present in the loaded region configuration.");
    public static final BitCode SCHEMATIC_UNRESOLVED = RtpBitCodes.ACTION.register(
            2014, "ACTION_SCHEMATIC_UNRESOLVED", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Place the schematic under advanced/schematics and reference an existing file.");
    public static final BitCode PAYLOAD_UNBALANCED = RtpBitCodes.ACTION.register(
            2015, "ACTION_PAYLOAD_UNBALANCED", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Balance quotes, brackets and braces in the vanilla command payload.");
    public static final BitCode PAYLOAD_JSON_INVALID = RtpBitCodes.ACTION.register(
            2016, "ACTION_PAYLOAD_JSON_INVALID", System.Logger.Level.ERROR, BitTier.PBIT, ACTION_CODE_SCOPE,
            "", "Provide a valid JSON text component where tellraw or title expects one.");
    /**
     * Matches a tellraw command, with an optional leading slash and minecraft: prefix and any
     * letter case, and captures everything after the target as the JSON component; the possessive
     * quantifiers stop the regex from backtracking on long payloads.
     */
    private static final Pattern TELLRAW_COMPONENT = Pattern.compile(
            "(?i)^\\s*+/?(?:minecraft:)?tellraw\\s++\\S++(\\s++.*+)$");
    /**
     * Same as the tellraw pattern but only for the title, subtitle and actionbar modes; other
     * title modes, such as clear or times, do not match, so they get no JSON check.
     */
    private static final Pattern TITLE_COMPONENT = Pattern.compile(
            "(?i)^\\s*+/?(?:minecraft:)?title\\s++\\S++\\s++(?:title|subtitle|actionbar)(\\s++.*+)$");
    /**
     * Bracketed tokens that are only digits, such as [1], are skipped by the placeholder check, so
     * positional tokens never count as unknown.
     */
    private static final Pattern INTEGER_TOKEN = Pattern.compile("\\d+");
    /**
     * Gate sub-keys whose values must parse as gate expressions; one is checked only when
     * GATE_SUB_KEYS also allows it for that gate type.
     */
    private static final Set<String> EXPRESSION_SUB_KEYS = Set.of(
            "matches", "range", "distance", "elevationDelta", "elapsed", "remaining",
            "playerCount", "count");
    /**
     * Lower-case gate types whose scalar form, such as players: ">3", is itself an expression;
     * scalar values of other gate types, apart from command, are not checked.
     */
    private static final Set<String> SCALAR_EXPRESSION_GATES = Set.of(
            "players", "participants", "queue", "participantcount");

    /**
     * Outside state used by the checks; a null objectiveLookup, an empty regionNames set or a null
     * pluginDirectory each turns off the scoreboard, region or schematic check.
     */
    public record Environment(Function<String, Optional<Boolean>> objectiveLookup, Set<String> regionNames, Path pluginDirectory) {
        /** The empty context used when no environment is supplied. */
        public static final Environment NONE = new Environment(null, Set.of(), null);
        /**
         * Copies the region names so later changes to the caller's set cannot change a report;
         * Set.copyOf rejects null elements. The plugin directory is made absolute and normalized
         * so the containment tests in schematicResolves compare like with like.
         */
        public Environment {
            regionNames = regionNames == null ? Set.of() : Set.copyOf(regionNames);
            pluginDirectory = pluginDirectory == null ? null : pluginDirectory.toAbsolutePath().normalize();
        }
        /** Capture live scoreboard, region and plugin directory state; each collaborator may be absent. */
        public static Environment live() {
            // Both collaborators may be null, for example before the runtime is set up; each
            // missing one leaves its part of the snapshot empty rather than failing.
            RTPServerAccessor accessor = RTPRuntime.serverAccessor();
            SelectionAPI selection = ActiveSelection.get();
            // Copies the key set, so the snapshot holds region names as they were at this moment.
            Set<String> regions = selection == null ? Set.of() : new HashSet<>(selection.permRegionLookup.keySet());
            File directory = accessor == null ? null : accessor.getPluginDirectory();
            // The method reference is bound to this accessor, so objective lookups made during
            // validation go to the server that was current at capture time.
            return new Environment(accessor == null ? null : accessor::hasScoreboardObjective, regions, directory == null ? null : directory.toPath());
        }
    }

    /**
     * Only static validation entry points exist, so no instances are needed.
     */
    private ActionDefinitionValidator() {
    }

    /**
     * Convenience overload that checks against live server state; use the four-argument form with
     * Environment.NONE or a built Environment when that state should not be read.
     */
    public static BitReport validate(final String id, final Map<?, ?> definition, final String source) {
        return validate(id, definition, source, Environment.live());
    }

    /**
     * Never throws on odd shapes: values of the wrong type are skipped, and only findings describe
     * problems.
     */
    public static BitReport validate(final String id, final Map<?, ?> definition, final String source,
                                     final Environment environment) {
        final List<BitFinding> findings = new ArrayList<>();
        // A null definition gives an empty report rather than an error.
        if (definition == null) return BitReport.of(findings);
        // A null environment acts as NONE, which turns off the scoreboard-existence, region and
        // schematic checks.
        final Environment inputs = environment == null ? Environment.NONE : environment;
        // A null or blank id still gives readable paths, such as actions.<unknown>.lifecycle.
        final String actionId = id == null || id.isBlank() ? "<unknown>" : id;
        final KeyPath root = KeyPath.root(ACTIONS_KEY).key(actionId);

        // The order of these calls sets the order of findings in the report: lifecycle, command,
        // confinement, gates, placement, then triggers. Keys are looked up case-insensitively by
        // value().
        inspectLifecycle(value(definition, "lifecycle"), source, root.key("lifecycle"), inputs, findings);
        inspectCommand(value(definition, "command"), source, root.key("command"), inputs, findings);
        inspectConfinement(value(definition, "confinement"), source, root.key("confinement"), inputs, findings);
        inspectGateDefinition(definition, source, root, inputs, findings);
        inspectPlacement(value(definition, "placement"), source, root.key("placement"), inputs, findings);
        inspectTriggerDefinition(definition, source, root, findings);

        return BitReport.of(findings);
    }

    /**
     * A singular gate key wins: when gate is present, any gates key is not inspected. Top-level
     * gates allow the common tokens plus PRE_GATE.
     */
    private static void inspectGateDefinition(final Map<?, ?> definition, final String source, final KeyPath root,
                                              final Environment environment, final List<BitFinding> findings) {
        final Object gate = value(definition, "gate");
        if (gate != null) {
            inspectGateValue(gate, source, root.key("gate"), scope(ActionPlaceholderSanitizer.PRE_GATE), environment, findings);
        } else {
            inspectGateValue(value(definition, "gates"), source, root.key("gates"), scope(ActionPlaceholderSanitizer.PRE_GATE), environment, findings);
        }
    }

    /**
     * As with gates, a trigger key hides any triggers key, and the path names whichever key was
     * used. Trigger checks need no environment or placeholder scope.
     */
    private static void inspectTriggerDefinition(final Map<?, ?> definition, final String source, final KeyPath root,
                                                 final List<BitFinding> findings) {
        final Object triggers = value(definition, "trigger");
        if (triggers != null) {
            inspectTriggers(triggers, source, root.key("trigger"), findings);
        } else {
            inspectTriggers(value(definition, "triggers"), source, root.key("triggers"), findings);
        }
    }

    /**
     * Each map key is a stage name and its value is the step list for that stage.
     */
    private static void inspectLifecycle(final Object raw, final String source, final KeyPath path,
                                         final Environment environment, final List<BitFinding> findings) {
        final Map<?, ?> lifecycle = asMap(raw);
        if (lifecycle == null) return;
        for (final Map.Entry<?, ?> entry : lifecycle.entrySet()) {
            final String stage = String.valueOf(entry.getKey());
            final KeyPath stagePath = path.key(stage);
            // An unknown stage is reported and its steps are skipped, so a misspelled stage gives
            // one finding, not a cascade from its contents.
            if (!ActionConfigLoader.LIFECYCLE_STAGES.contains(stage)) {
                findings.add(unknown(UNKNOWN_LIFECYCLE_STAGE, source, stagePath, stage,
                        ActionConfigLoader.LIFECYCLE_STAGES));
                continue;
            }
            // The stage name is mapped case-insensitively onto a STAGE_TOKENS key; a stage with no
            // entry there still validates, with only the common tokens in scope.
            inspectSteps(entry.getValue(), source, stagePath,
                    scope(ActionPlaceholderSanitizer.STAGE_TOKENS.getOrDefault(canonicalStage(stage), Set.of())),
                    environment, findings);
        }
    }

    /**
     * Walks command.subcommands.<name>; a missing or non-map command, subcommands or subcommand
     * value is skipped with no finding.
     */
    private static void inspectCommand(final Object raw, final String source, final KeyPath path,
                                       final Environment environment, final List<BitFinding> findings) {
        final Map<?, ?> command = asMap(raw);
        if (command == null) return;
        final Map<?, ?> subcommands = asMap(value(command, "subcommands"));
        if (subcommands == null) return;
        for (final Map.Entry<?, ?> entry : subcommands.entrySet()) {
            final String subcommandName = String.valueOf(entry.getKey());
            final Map<?, ?> subcommand = asMap(entry.getValue());
            if (subcommand == null) continue;
            // run is preferred over actions; when both exist, only run is inspected, and the path
            // names whichever key was used.
            Object actions = value(subcommand, RUN_KEY);
            String actionKey = RUN_KEY;
            if (actions == null) {
                actions = value(subcommand, ACTIONS_KEY);
                actionKey = ACTIONS_KEY;
            }
            if (actions != null) {
                inspectActions(actions, source, path.key("subcommands").key(subcommandName).key(actionKey),
                        scope(ActionPlaceholderSanitizer.SUBCOMMAND), environment, findings);
            }
        }
    }

    /**
     * The three action keys are tried in fixed order, outsideActions, outsideAction,
     * onOutsideLimit, and only the first present one is inspected.
     */
    private static void inspectConfinement(final Object raw, final String source, final KeyPath path,
                                           final Environment environment, final List<BitFinding> findings) {
        final Map<?, ?> confinement = asMap(raw);
        if (confinement == null) return;
        Object actions = value(confinement, "outsideActions");
        String actionKey = "outsideActions";
        if (actions == null) {
            actions = value(confinement, "outsideAction");
            actionKey = "outsideAction";
        }
        if (actions == null) {
            actions = value(confinement, "onOutsideLimit");
            actionKey = "onOutsideLimit";
        }
        if (actions != null) {
            inspectActions(actions, source, path.key(actionKey), scope(ActionPlaceholderSanitizer.OUTSIDE_ACTION),
                    environment, findings);
        }
    }

    /**
     * A stage's steps must be a list; any other shape, and any element that is not a map, is
     * skipped.
     */
    private static void inspectSteps(final Object raw, final String source, final KeyPath path,
                                     final Set<String> scope, final Environment environment,
                                     final List<BitFinding> findings) {
        if (raw instanceof List<?> steps) {
            for (int i = 0; i < steps.size(); i++) {
                final Map<?, ?> step = asMap(steps.get(i));
                if (step == null) continue;
                final KeyPath stepPath = path.index(i);
                // A step with a gate key has gate placeholders in scope only inside its gate. Its
                // run actions, or its inline action keys when there is no run, see the outer scope
                // without PRE_GATE.
                if (hasKey(step, "gate")) {
                    inspectGateValue(value(step, "gate"), source, stepPath.key("gate"),
                            scope(scope, ActionPlaceholderSanitizer.PRE_GATE), environment, findings);
                    // When run is present, the step's other action keys are still checked for
                    // known names but not for content, because only run is walked for actions.
                    if (hasKey(step, RUN_KEY)) {
                        inspectUnknownStepEntries(step, source, stepPath, findings, true, scope, environment);
                        inspectActions(value(step, RUN_KEY), source, stepPath.key(RUN_KEY), scope, environment, findings);
                    } else {
                        inspectUnknownStepEntries(step, source, stepPath, findings, false, scope, environment);
                    }
                } else {
                    // A step without a gate is read as a plain action map, so structural and
                    // action keys are handled by inspectActionMap.
                    inspectActions(step, source, stepPath, scope, environment, findings);
                }
            }
        }
    }

    /**
     * Structural keys are skipped; any key that is neither structural nor an action key is
     * reported. hasRun chooses whether the action keys found here are inspected in place.
     */
    private static void inspectUnknownStepEntries(final Map<?, ?> step, final String source, final KeyPath path,
                                                  final List<BitFinding> findings, final boolean hasRun,
                                                  final Set<String> scope, final Environment environment) {
        for (final Object rawKey : step.keySet()) {
            final String key = String.valueOf(rawKey);
            if (ActionConfigLoader.STEP_STRUCTURAL_KEYS.contains(key)) continue;
            if (!ActionConfigLoader.STEP_ACTION_KEYS.contains(key)) {
                findings.add(unknown(UNKNOWN_STEP_KEY, source, path.key(key), key,
                        ActionConfigLoader.STEP_ACTION_KEYS));
            } else if (!hasRun) {
                inspectActionValue(key, value(step, key), source, path.key(key), scope, environment, findings);
            }
        }
    }

    /**
     * Accepts either a list of action maps or a single map; list elements that are not maps are
     * skipped, while the element index is still used in the path of the others.
     */
    private static void inspectActions(final Object raw, final String source, final KeyPath path,
                                       final Set<String> scope, final Environment environment,
                                       final List<BitFinding> findings) {
        if (raw instanceof List<?> actions) {
            for (int i = 0; i < actions.size(); i++) {
                final Object action = actions.get(i);
                final Map<?, ?> actionMap = asMap(action);
                if (actionMap != null) {
                    inspectActionMap(actionMap, source, path.index(i), scope, environment, findings);
                }
            }
        } else {
            final Map<?, ?> actionMap = asMap(raw);
            if (actionMap != null) {
                inspectActionMap(actionMap, source, path, scope, environment, findings);
            }
        }
    }

    /**
     * Every key is sorted three ways: an action key gets its value checked, a structural gate or
     * run key is walked, and any other key is reported as an unknown step key. Other structural
     * keys are accepted and ignored.
     */
    private static void inspectActionMap(final Map<?, ?> actions, final String source, final KeyPath path,
                                         final Set<String> scope, final Environment environment,
                                         final List<BitFinding> findings) {
        for (final Object rawKey : actions.keySet()) {
            final String key = String.valueOf(rawKey);
            final Object value = value(actions, key);
            final KeyPath keyPath = path.key(key);
            if (ActionConfigLoader.STEP_ACTION_KEYS.contains(key)) {
                inspectActionValue(key, value, source, keyPath, scope, environment, findings);
            } else if (ActionConfigLoader.STEP_STRUCTURAL_KEYS.contains(key)) {
                // A nested gate adds PRE_GATE to the current scope, so tokens from the enclosing
                // stage stay valid inside it.
                if (key.equalsIgnoreCase("gate")) {
                    inspectGateValue(value, source, keyPath, scope(scope, ActionPlaceholderSanitizer.PRE_GATE),
                            environment, findings);
                } else if (key.equalsIgnoreCase(RUN_KEY)) {
                    inspectActions(value, source, keyPath, scope, environment, findings);
                }
            } else {
                findings.add(unknown(UNKNOWN_STEP_KEY, source, keyPath, key,
                        ActionConfigLoader.STEP_ACTION_KEYS));
            }
        }
    }

    /**
     * Dispatches on the action key, ignoring case: ACTION names a built-in action, FOR_EACH nests
     * more actions, CONSOLE and PLAYER carry command payloads, and any other action key is checked
     * only for placeholders.
     */
    private static void inspectActionValue(final String key, final Object value, final String source,
                                           final KeyPath path, final Set<String> scope,
                                           final Environment environment, final List<BitFinding> findings) {
        if (key.equalsIgnoreCase("ACTION")) {
            // A null name becomes an empty string and is checked against ACTION_NAMES like any
            // other name; surrounding whitespace is trimmed before the lookup.
            final String name = value == null ? "" : value.toString().trim();
            if (!ActionSessionImpl.ACTION_NAMES.contains(name)) {
                findings.add(unknown(UNKNOWN_ACTION_NAME, source, path, name,
                        ActionSessionImpl.ACTION_NAMES));
            }
        } else if (key.equalsIgnoreCase("FOR_EACH")) {
            // FOR_EACH adds its own tokens to the current scope for everything nested inside it,
            // including deeper nesting.
            inspectActions(value, source, path, scope(scope, ActionPlaceholderSanitizer.FOR_EACH), environment, findings);
        } else if (key.equalsIgnoreCase("CONSOLE") || key.equalsIgnoreCase("PLAYER")) {
            // Console and player commands add the FAN_OUT tokens and also get the bracket and JSON
            // checks of inspectPayload, not just the placeholder check.
            inspectPayloadValue(value, source, path, scope(scope, ActionPlaceholderSanitizer.FAN_OUT), findings);
        } else {
            inspectPlaceholderValue(value, source, path, scope, findings);
        }
    }

    /**
     * Gates may be one map of type to settings or a list of such maps; each list element gets its
     * own index in the path.
     */
    private static void inspectGateValue(final Object raw, final String source, final KeyPath path,
                                         final Set<String> scope, final Environment environment,
                                         final List<BitFinding> findings) {
        if (raw instanceof List<?> gates) {
            for (int i = 0; i < gates.size(); i++) {
                inspectGateMap(gates.get(i), source, path.index(i), scope, environment, findings);
            }
        } else {
            inspectGateMap(raw, source, path, scope, environment, findings);
        }
    }

    private static void inspectGateMap(final Object raw, final String source, final KeyPath path,
                                       final Set<String> scope, final Environment environment,
                                       final List<BitFinding> findings) {
        // One map may hold several gates, each keyed by its type; a value that is not a map yields
        // no findings.
        final Map<?, ?> gates = asMap(raw);
        if (gates == null) return;
        for (final Map.Entry<?, ?> entry : gates.entrySet()) {
            final String type = String.valueOf(entry.getKey());
            // An unknown gate type is reported and its settings are not inspected.
            if (!GateEvaluator.GATE_TYPES.contains(type)) {
                findings.add(unknown(UNKNOWN_GATE_TYPE, source, path.key(type), type, GateEvaluator.GATE_TYPES));
                continue;
            }
            inspectKnownGate(entry, type, source, path, scope, environment, findings);
        }
    }

    /**
     * Lookups into GATE_SUB_KEYS and the other gate tables use the lower-case type, while the path
     * keeps the author's spelling, so findings point at the key as written.
     */
    private static void inspectKnownGate(final Map.Entry<?, ?> entry, final String type, final String source,
                                         final KeyPath path, final Set<String> scope,
                                         final Environment environment, final List<BitFinding> findings) {
        final String canonicalType = type.toLowerCase(Locale.ROOT);
        final KeyPath gatePath = path.key(type);
        final Map<?, ?> gateValue = asMap(entry.getValue());
        // A scalar gate value, such as a bare command string or expression, takes a separate path
        // from the map form, where sub-keys, expressions and type-specific fields are checked in
        // turn.
        if (gateValue == null) {
            inspectScalarGate(canonicalType, entry.getValue(), source, gatePath, scope, findings);
        } else {
            inspectGateSubKeys(canonicalType, gateValue, source, gatePath, findings);
            inspectGateExpressions(canonicalType, gateValue, source, gatePath, findings);
            inspectStructuredGate(canonicalType, gateValue, source, gatePath, scope, environment, findings);
        }
    }

    /**
     * Only scoreboard and command gates have checks that depend on field content; other gate types
     * are fully covered by the sub-key and expression checks.
     */
    private static void inspectStructuredGate(final String gateType, final Map<?, ?> value, final String source,
                                              final KeyPath path, final Set<String> scope,
                                              final Environment environment, final List<BitFinding> findings) {
        if (gateType.equals("scoreboard")) {
            inspectScoreboardObjective(value(value, "objective"), source, path.key("objective"), environment, findings);
        } else if (gateType.equals(COMMAND_KEY)) {
            inspectCommandGateValue(value, source, path, scope, findings);
        }
    }

    /**
     * execute is preferred over run. When neither is present, the null value produces no finding
     * here; a missing field is left to the required sub-key check.
     */
    private static void inspectCommandGateValue(final Map<?, ?> value, final String source, final KeyPath path,
                                                final Set<String> scope, final List<BitFinding> findings) {
        Object commands = value(value, EXECUTE_KEY);
        String commandKey = EXECUTE_KEY;
        if (commands == null) {
            commands = value(value, RUN_KEY);
            commandKey = RUN_KEY;
        }
        inspectPayloadValue(commands, source, path.key(commandKey),
                scope(scope, ActionPlaceholderSanitizer.GATE_COMMAND), findings);
    }

    /**
     * A scalar command gate is treated as a command payload; scalar expression gates must parse
     * with GateExpressionParser, and any other scalar gate passes without a finding.
     */
    private static void inspectScalarGate(final String gateType, final Object value, final String source,
                                          final KeyPath path, final Set<String> scope,
                                          final List<BitFinding> findings) {
        if (gateType.equals(COMMAND_KEY)) {
            inspectPayloadValue(value, source, path, scope(scope, ActionPlaceholderSanitizer.GATE_COMMAND), findings);
        } else if (SCALAR_EXPRESSION_GATES.contains(gateType) && value != null
                && !GateExpressionParser.isValid(value.toString())) {
            findings.add(BitFinding.of(GATE_EXPRESSION_INVALID, source, path.toString(),
                    "Invalid gate expression: " + value,
                    "comparison, exact number, or min..max range",
                    ""));
        }
    }

    /**
     * Sub-key names are compared case-sensitively against the allowed set for this type. A type
     * with no entry in GATE_SUB_KEYS allows nothing, so every sub-key it has is reported.
     */
    private static void inspectGateSubKeys(final String gateType, final Map<?, ?> values, final String source,
                                           final KeyPath path, final List<BitFinding> findings) {
        final Set<String> allowed = GateEvaluator.GATE_SUB_KEYS.getOrDefault(gateType, Set.of());
        final Vocabulary vocabulary = new Vocabulary(
                "gate sub-key", allowed.stream().sorted().toList());
        for (final Object rawKey : values.keySet()) {
            final String key = String.valueOf(rawKey);
            if (!allowed.contains(key)) {
                findings.add(BitFinding.of(UNKNOWN_GATE_SUBKEY, source, path.key(key).toString(),
                        "Unknown " + gateType + " gate sub-key: " + key,
                        String.join(", ", allowed.stream().sorted().toList()),
                        vocabulary.suggest(key).orElse("")));
            }
        }
        // Each required group lists alternatives, and any one with a usable value satisfies the
        // group. For a group {b, a}, the finding expects "a or b" and suggests "a", the first in
        // sorted order. Keys here are matched case-sensitively.
        for (final Set<String> requiredGroup : GateEvaluator.GATE_REQUIRED_SUB_KEYS.getOrDefault(gateType, List.of())) {
            final boolean present = requiredGroup.stream()
                    .anyMatch(requiredKey -> hasRequiredValue(values.get(requiredKey), values.containsKey(requiredKey)));
            if (!present) {
                final String expected = String.join(" or ", requiredGroup.stream().sorted().toList());
                final String suggestion = requiredGroup.stream().sorted().findFirst().orElse("");
                findings.add(BitFinding.of(MISSING_GATE_SUBKEY, source, path.toString(),
                        "Missing required " + gateType + " gate sub-key", expected, suggestion));
            }
        }
    }

    /**
     * A key counts as present only with a usable value: null, a blank string, an empty list or an
     * empty map all count as missing. For example, objective: "  " fails, while a number or
     * boolean always passes.
     */
    private static boolean hasRequiredValue(final Object value, final boolean keyPresent) {
        if (!keyPresent || value == null) return false;
        if (value instanceof String text) return !text.isBlank();
        if (value instanceof List<?> list) return !list.isEmpty();
        if (value instanceof Map<?, ?> map) return !map.isEmpty();
        return true;
    }

    /**
     * A numeric value is checked through its text form, so 5 is validated as "5"; null values are
     * skipped rather than reported.
     */
    private static void inspectGateExpressions(final String gateType, final Map<?, ?> values, final String source,
                                               final KeyPath path, final List<BitFinding> findings) {
        final Set<String> allowed = GateEvaluator.GATE_SUB_KEYS.getOrDefault(gateType, Set.of());
        for (final String key : EXPRESSION_SUB_KEYS) {
            if (allowed.contains(key) && values.containsKey(key) && values.get(key) != null) {
                final String expression = String.valueOf(values.get(key));
                if (!GateExpressionParser.isValid(expression)) {
                    findings.add(BitFinding.of(GATE_EXPRESSION_INVALID, source, path.key(key).toString(),
                            "Invalid gate expression: " + expression,
                            "comparison, exact number, or min..max range", ""));
                }
            }
        }
    }

    /**
     * A blank or missing objective is skipped here; whether the field is required is left to
     * inspectGateSubKeys.
     */
    private static void inspectScoreboardObjective(final Object raw, final String source, final KeyPath path,
                                                   final Environment environment,
                                                   final List<BitFinding> findings) {
        if (raw == null || raw.toString().isBlank()) return;
        final String objective = raw.toString().trim();
        // An exact match with an RTP-managed objective is accepted without asking the server.
        if (ActionSessionImpl.MANAGED_OBJECTIVES.contains(objective)) return;
        final String suggestion = ActionSessionImpl.MANAGED_OBJECTIVES.suggest(objective, 2).orElse("");
        // A near miss of a managed name is reported as a typo even when an objective with that
        // exact name exists on the server, because the server lookup is never reached in that
        // case.
        if (!suggestion.isEmpty()) {
            findings.add(BitFinding.of(SCOREBOARD_MANAGED_TYPO, source, path.toString(),
                    "Objective is within edit distance 2 of a managed RTP objective: " + objective,
                    String.join(", ", ActionSessionImpl.MANAGED_OBJECTIVES.values()), suggestion));
        } else if (environment.objectiveLookup() != null
                && Optional.of(false).equals(environment.objectiveLookup().apply(objective))) {
            findings.add(BitFinding.of(SCOREBOARD_OBJECTIVE_MISSING, source, path.toString(),
                    "Scoreboard objective is absent: " + objective,
                    "an existing scoreboard objective", ""));
        }
    }

    private static void inspectPlacement(final Object raw, final String source, final KeyPath path,
                                         final Environment environment, final List<BitFinding> findings) {
        final Map<?, ?> placement = asMap(raw);
        if (placement == null) return;
        final Object regionValue = value(placement, REGION_KEY);
        // With no known regions, from Environment.NONE or no active selection, any region name is
        // accepted. The name is trimmed and compared ignoring case, so "World" matches a loaded
        // "world".
        if (regionValue != null && !environment.regionNames().isEmpty()) {
            final String region = regionValue.toString().trim();
            if (environment.regionNames().stream().noneMatch(name -> name.equalsIgnoreCase(region))) {
                final Vocabulary regions = new Vocabulary(REGION_KEY, environment.regionNames().stream().sorted().toList());
                findings.add(BitFinding.of(UNKNOWN_REGION, source, path.key(REGION_KEY).toString(),
                        "Placement region is not loaded: " + region,
                        String.join(", ", environment.regionNames().stream().sorted().toList()),
                        regions.suggest(region).orElse("")));
            }
        }
        final Object schematicValue = value(placement, "schematic");
        // The schematic check runs only when a plugin directory is known, and it reads the file
        // system at validation time.
        if (schematicValue != null && environment.pluginDirectory() != null
                && !schematicResolves(environment.pluginDirectory(), schematicValue.toString())) {
            findings.add(BitFinding.of(SCHEMATIC_UNRESOLVED, source, path.key("schematic").toString(),
                    "Placement schematic cannot be resolved: " + schematicValue,
                    "an existing file under advanced/schematics", ""));
        }
    }

    /**
     * Resolves the name under <pluginDirectory>/advanced/schematics and requires an existing
     * regular file there. A name such as "../x", or an absolute path outside that folder, fails
     * the startsWith test after normalization.
     */
    private static boolean schematicResolves(final Path pluginDirectory, final String rawName) {
        final Path root = pluginDirectory.resolve("advanced").resolve("schematics").toAbsolutePath().normalize();
        try {
            final Path relative = Path.of(rawName.trim());
            final Path requested = root.resolve(relative).normalize();
            if (!requested.startsWith(root)) return false;
            final List<Path> candidates = new ArrayList<>();
            // A name with an extension is tried as given; without one, .schem, .schematic and
            // .litematic are appended as text. So "castle" tries castle.schem, castle.schematic
            // and castle.litematic, while "castle.v2" is tried only as written.
            if (hasExtension(relative.getFileName().toString())) {
                candidates.add(requested);
            } else {
                candidates.add(Path.of(requested + ".schem"));
                candidates.add(Path.of(requested + ".schematic"));
                candidates.add(Path.of(requested + ".litematic"));
            }
            for (final Path candidate : candidates) {
                // toRealPath follows symbolic links, so a link inside the folder that points
                // outside it is rejected. If the folder itself does not exist, toRealPath throws
                // and the catch below returns false.
                if (!Files.isRegularFile(candidate) || !candidate.toRealPath().startsWith(root.toRealPath())) continue;
                return true;
            }
        } catch (final IOException | InvalidPathException ignored) {
            return false;
        }
        return false;
    }

    /**
     * A dot counts as an extension only when it is neither the first nor the last character:
     * "a.schem" is true, ".schem" and "castle." are false.
     */
    private static boolean hasExtension(final String filename) {
        final int dot = filename.lastIndexOf('.');
        return dot > 0 && dot < filename.length() - 1;
    }

    /**
     * Lists are checked element by element, with each index added to the path, and nested lists
     * recurse; non-string scalars are checked through toString.
     */
    private static void inspectPayloadValue(final Object raw, final String source, final KeyPath path,
                                            final Set<String> scope, final List<BitFinding> findings) {
        if (raw instanceof List<?> values) {
            for (int i = 0; i < values.size(); i++) {
                inspectPayloadValue(values.get(i), source, path.index(i), scope, findings);
            }
        } else if (raw != null) {
            inspectPayload(raw.toString(), source, path, scope, findings);
        }
    }

    /**
     * Same list handling as inspectPayloadValue, but only placeholders are checked, for action
     * values that are not commands.
     */
    private static void inspectPlaceholderValue(final Object raw, final String source, final KeyPath path,
                                                final Set<String> scope, final List<BitFinding> findings) {
        if (raw instanceof List<?> values) {
            for (int i = 0; i < values.size(); i++) {
                inspectPlaceholderValue(values.get(i), source, path.index(i), scope, findings);
            }
        } else if (raw != null) {
            inspectPlaceholders(raw.toString(), source, path, scope, findings);
        }
    }

    /**
     * Placeholders are checked even when the payload is malformed. An unbalanced payload skips the
     * JSON check, so one broken payload yields a single structural finding instead of two.
     */
    private static void inspectPayload(final String payload, final String source, final KeyPath path,
                                       final Set<String> scope, final List<BitFinding> findings) {
        inspectPlaceholders(payload, source, path, scope, findings);
        if (!isBalancedPayload(payload)) {
            findings.add(BitFinding.of(PAYLOAD_UNBALANCED, source, path.toString(),
                    "Vanilla command payload contains unbalanced quotes, brackets, or braces",
                    "balanced quotes, [], and {}", ""));
            return;
        }
        // The JSON check applies only to tellraw and title-style commands; every other payload
        // gets just the balance check.
        final String component = jsonComponent(payload);
        if (component != null && !isValidJsonComponent(component)) {
            findings.add(BitFinding.of(PAYLOAD_JSON_INVALID, source, path.toString(),
                    "Vanilla command text component is not valid JSON",
                    "a parseable JSON component", ""));
        }
    }

    /**
     * Each token gets at most one finding: unknown tokens are reported with a spelling suggestion,
     * and only known tokens are then tested against the current scope.
     */
    private static void inspectPlaceholders(final String payload, final String source, final KeyPath path,
                                            final Set<String> scope, final List<BitFinding> findings) {
        for (final String token : ActionPlaceholderSanitizer.placeholders(payload)) {
            if (INTEGER_TOKEN.matcher(token).matches()) continue;
            if (!ActionPlaceholderSanitizer.inScope(token, ActionPlaceholderSanitizer.knownTokens())) {
                final Vocabulary knownTokens = new Vocabulary("placeholder",
                        ActionPlaceholderSanitizer.knownTokens().stream().sorted().toList());
                findings.add(BitFinding.of(PLACEHOLDER_UNKNOWN, source, path.toString(),
                        "Unknown action placeholder: [" + token + "]",
                        String.join(", ", ActionPlaceholderSanitizer.knownTokens().stream().sorted().toList()),
                        knownTokens.suggest(token).orElse("")));
            } else if (!ActionPlaceholderSanitizer.inScope(token, scope)) {
                findings.add(BitFinding.of(PLACEHOLDER_OUT_OF_SCOPE, source, path.toString(),
                        "Action placeholder is not available in this scope: [" + token + "]",
                        String.join(", ", scope.stream().sorted().toList()), ""));
            }
        }
    }

    private static boolean isBalancedPayload(final String payload) {
        final Deque<Character> brackets = new ArrayDeque<>();
        boolean quoted = false;
        boolean escaped = false;
        for (int i = 0; i < payload.length(); i++) {
            final char character = payload.charAt(i);
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == '"') {
                    quoted = false;
                }
                continue;
            }
            if (character == '"') {
                quoted = true;
            } else if (character == '[' || character == '{') {
                brackets.push(character);
            } else if (character == ']' || character == '}') {
                // A closer with no opener, or a closer of the wrong kind, such as [ followed by },
                // fails at once.
                if (brackets.isEmpty()) return false;
                final char opening = brackets.pop();
                if ((character == ']' && opening != '[') || (character == '}' && opening != '{')) return false;
            }
        }
        // A quote still open at the end, or any unclosed [ or {, makes the payload unbalanced.
        return !quoted && brackets.isEmpty();
    }

    private static String jsonComponent(final String payload) {
        final Matcher tellraw = TELLRAW_COMPONENT.matcher(payload);
        if (tellraw.matches()) return tellraw.group(1).trim();
        final Matcher title = TITLE_COMPONENT.matcher(payload);
        return title.matches() ? title.group(1).trim() : null;
    }

    /**
     * Lenient mode lets Gson accept forms the game also tolerates, such as unquoted strings. The
     * END_DOCUMENT check then rejects trailing text, so {"text":"a"} junk fails.
     */
    private static boolean isValidJsonComponent(final String component) {
        try (final JsonReader reader = new JsonReader(new StringReader(component))) {
            reader.setLenient(true);
            JsonParser.parseReader(reader);
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (final LinkageError unavailable) {
            // Gson is not on the classpath; skip the JSON check.
            return true;
        } catch (final IOException | RuntimeException invalid) {
            // Gson signals malformed JSON with runtime exceptions, which are reported here as
            // invalid rather than allowed to end validation.
            return false;
        }
    }

    /**
     * Starts a fresh scope from the common tokens and lower-cases each added token, so the scopes
     * built here hold the added tokens in lower case.
     */
    private static Set<String> scope(final Set<String> addition) {
        final Set<String> result = new HashSet<>(ActionPlaceholderSanitizer.COMMON_TOKENS);
        for (final String token : addition) result.add(token.toLowerCase(Locale.ROOT));
        return Collections.unmodifiableSet(result);
    }

    /**
     * Extends an existing scope without changing it, so sibling branches of the walk never see
     * each other's added tokens.
     */
    private static Set<String> scope(final Set<String> current, final Set<String> addition) {
        final Set<String> result = new HashSet<>(current);
        for (final String token : addition) result.add(token.toLowerCase(Locale.ROOT));
        return Collections.unmodifiableSet(result);
    }

    /**
     * Returns the STAGE_TOKENS key that matches the stage ignoring case, or the stage unchanged
     * when none matches.
     */
    private static String canonicalStage(final String stage) {
        return ActionPlaceholderSanitizer.STAGE_TOKENS.keySet().stream()
                .filter(candidate -> candidate.equalsIgnoreCase(stage)).findFirst().orElse(stage);
    }

    /**
     * Accepts three shapes: a list of trigger maps; a map of names to trigger maps, detected when
     * any value is a map; or a single flat trigger map such as {type: ...}.
     */
    private static void inspectTriggers(final Object raw, final String source, final KeyPath path,
                                        final List<BitFinding> findings) {
        if (raw instanceof List<?> triggers) {
            for (int i = 0; i < triggers.size(); i++) {
                inspectTrigger(triggers.get(i), source, path.index(i), findings);
            }
            return;
        }
        final Map<?, ?> triggerMap = asMap(raw);
        if (triggerMap == null) return;
        // In the named form, entries whose values are not maps are later skipped by
        // inspectTrigger, so a map mixing the two forms checks only its map-valued entries.
        final boolean nested = triggerMap.values().stream().anyMatch(value -> asMap(value) != null);
        if (nested) {
            for (final Map.Entry<?, ?> entry : triggerMap.entrySet()) {
                inspectTrigger(entry.getValue(), source, path.key(String.valueOf(entry.getKey())), findings);
            }
        } else {
            inspectTrigger(triggerMap, source, path, findings);
        }
    }

    private static void inspectTrigger(final Object raw, final String source, final KeyPath path,
                                       final List<BitFinding> findings) {
        final Map<?, ?> trigger = asMap(raw);
        // A trigger without a type key is not reported here; only a type that is present is
        // checked.
        if (trigger == null || !hasKey(trigger, "type")) return;
        // A null type value becomes the text "null" and is checked against the vocabulary like any
        // other value.
        final String type = String.valueOf(value(trigger, "type"));
        if (!TRIGGER_TYPES.contains(type)) {
            findings.add(unknown(UNKNOWN_TRIGGER_TYPE, source, path.key("type"), type, TRIGGER_TYPES));
        }
    }

    /**
     * Builds the standard finding for a name missing from a vocabulary: the message names the
     * vocabulary, the expected field lists all of its values, and a close match is offered when
     * the vocabulary finds one.
     */
    private static BitFinding unknown(final BitCode code, final String source, final KeyPath path,
                                      final String candidate, final Vocabulary vocabulary) {
        return BitFinding.of(code, source, path.toString(),
                "Unknown " + vocabulary.name() + ": " + candidate,
                String.join(", ", vocabulary.values()),
                vocabulary.suggest(candidate).orElse(""));
    }

    /**
     * Compares keys ignoring case after String.valueOf, so non-string keys, such as numbers from
     * YAML, are matched through their text.
     */
    private static boolean hasKey(final Map<?, ?> map, final String key) {
        return map.keySet().stream().anyMatch(raw -> key.equalsIgnoreCase(String.valueOf(raw)));
    }

    /**
     * Returns the value of the first key that matches ignoring case, in the map's iteration order,
     * so when keys differ only in case the map's order decides which one wins. It returns null
     * both when the key is missing and when its value is null.
     */
    private static Object value(final Map<?, ?> map, final String key) {
        for (final Map.Entry<?, ?> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(String.valueOf(entry.getKey()))) return entry.getValue();
        }
        return null;
    }

    /**
     * Turns a plain Map or a YAML section into a map view and returns null for anything else,
     * which callers read as "skip this value".
     */
    private static Map<?, ?> asMap(final Object value) {
        if (value instanceof Map<?, ?> map) return map;
        if (value instanceof RtpYamlSection section) return section.getValues(false);
        return null;
    }
}
