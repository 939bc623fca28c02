/*
 * Checks that action definitions loaded from config actually became live: each must be registered,
 * have working commands, own the triggers it declares, have the wave timer running if it uses
 * batch triggers, and not share a name with anything else. check gathers live state from the
 * action manager, the trigger manager and the config loader into an immutable Snapshot, and report
 * turns that snapshot into findings. Every finding goes through
 * BitSeverityPolicy.effectiveFinding, and any empty result is dropped before the BitReport is
 * built. The two collision passes each keep their own owner map, seeded with reserved built-in
 * names.
 */
package io.github.garmerio.rtp.actionaddon;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodeNamespace;
import io.github.garmerio.bit.BitComponent;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.bit.BitSideEffect;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.common.action.ActionConfigLoader;
import io.github.garmerio.rtp.common.action.ActionManager;
import io.github.garmerio.rtp.common.action.ActionServices;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;
import io.github.garmerio.rtp.common.trigger.PhysicalTriggerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class ActionSetupBit {
    private static final String OWNER = "LeafRTPActionAddon";
    /**
     * Reserved once when the class initializes; the four codes below are registered in this
     * namespace under the numbers 1 to 4.
     */
    private static final BitCodeNamespace NAMESPACE = RtpBitCodes.REGISTRY.reserve("ACTADDON", OWNER);

    /**
     * This is the only code registered at WARNING level; the other three use ERROR.
     */
    public static final BitCode NOT_REGISTERED = NAMESPACE.register(
        1, "ACTADDON_NOT_REGISTERED", System.Logger.Level.WARNING, BitTier.PBIT,
        "action-setup", "", "Fix the action definition's ERROR findings so it can be registered."
    );

    public static final BitCode COMMAND_REGISTER_FAILED = NAMESPACE.register(
        2, "ACTADDON_COMMAND_REGISTER_FAILED", System.Logger.Level.ERROR, BitTier.PBIT,
        "action-setup", "", "Resolve the command registration failure and reload the action addon."
    );

    public static final BitCode TRIGGER_INACTIVE = NAMESPACE.register(
        3, "ACTADDON_TRIGGER_INACTIVE", System.Logger.Level.ERROR, BitTier.PBIT,
        "action-setup", "", "Ensure the trigger is registered for its action and start the wave timer for batch triggers."
    );

    public static final BitCode NAME_COLLISION = NAMESPACE.register(
        4, "ACTADDON_NAME_COLLISION", System.Logger.Level.ERROR, BitTier.PBIT,
        "action-setup", "", "Give each action and command a unique name and alias."
    );

    /**
     * The component runs check as its callback, so each run reads the current live state.
     */
    public static final BitComponent COMPONENT = new BitComponent(
        "action-setup", "action", BitTier.PBIT, BitSideEffect.SAFE, 5_000L,
        ActionSetupBit::check
    );

    private ActionSetupBit() {
    }

    /**
     * Holds the inputs to report, normalized when it is built so that report can compare ids in
     * trimmed, lowercase form.
     */
    public record Snapshot(List<ActionConfigLoader.LoadedDefinition> loadedDefinitions,
                           Set<String> registeredActionIds,
                           List<ActionDefinition> activeDefinitions,
                           List<ActionManager.RegistrationFailure> registrationFailures,
                           Map<String, PhysicalTriggerSpec> registeredTriggers,
                           boolean waveTimerScheduled) {
        public Snapshot {
            // A null collection becomes empty, and List.copyOf detaches the list from the
            // caller's, so later changes by the caller do not leak in.
            loadedDefinitions = loadedDefinitions == null ? List.of() : List.copyOf(loadedDefinitions);
            // Null ids are dropped and the rest are normalized, so a registered id " Spawn"
            // matches a loaded id "spawn".
            registeredActionIds = registeredActionIds == null ? Set.of() : registeredActionIds.stream()
                    .filter(Objects::nonNull)
                    .map(ActionSetupBit::normalize)
                    .collect(Collectors.toUnmodifiableSet());
            activeDefinitions = activeDefinitions == null ? List.of() : List.copyOf(activeDefinitions);
            registrationFailures = registrationFailures == null ? List.of() : List.copyOf(registrationFailures);
            // Keys are normalized; on a clash after normalization the first entry wins.
            registeredTriggers = registeredTriggers == null ? Map.of() : registeredTriggers.entrySet().stream()
                    .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                    .collect(Collectors.toUnmodifiableMap(
                        entry -> normalize(entry.getKey()), Map.Entry::getValue, (first, ignored) -> first
                    ));
        }
    }

    /**
     * Findings are collected in a fixed order: unregistered definitions, command failures, trigger
     * problems, action-name collisions, then root-command collisions.
     */
    public static BitReport report(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot must not be null");
        List<BitFinding> findings = new ArrayList<>();
        for (ActionConfigLoader.LoadedDefinition loaded : snapshot.loadedDefinitions()) {
            if (!snapshot.registeredActionIds().contains(normalize(loaded.id()))) {
                findings.add(finding(NOT_REGISTERED, System.Logger.Level.WARNING, loaded.source(), loaded.id(),
                    "The action definition was loaded but was not registered, usually because it has ERROR findings.",
                    "definition passes validation"));
            }
        }
        for (ActionManager.RegistrationFailure failure : snapshot.registrationFailures()) {
            // Only failures whose kind is "command", in any case, are reported; failures of every
            // other kind are skipped.
            if (!failure.kind().equalsIgnoreCase("command")) continue;
            findings.add(finding(
                COMMAND_REGISTER_FAILED, System.Logger.Level.ERROR, "definitions/actions/" + failure.actionId() + ".yml", failure.target(),
                "Command registration failed for action " + failure.actionId() + ": " + failure.message(),
                "command and aliases register successfully"
            ));
        }
        for (ActionDefinition action : snapshot.activeDefinitions()) {
            for (PhysicalTriggerSpec declared : action.triggers()) {
                // Both this lookup and the map keys are normalized, so declared id "Gate" finds a
                // trigger that was registered as "gate".
                PhysicalTriggerSpec registered = snapshot.registeredTriggers().get(normalize(declared.id()));
                if (registered == null) {
                    findings.add(finding(TRIGGER_INACTIVE, System.Logger.Level.ERROR, "definitions/actions/" + action.id() + ".yml", "triggers." + declared.id(),
                        "Trigger is not registered for action " + action.id() + ".", "trigger registered for " + action.id()));
                } else if (!registered.actionId().equalsIgnoreCase(action.id())) {
                    findings.add(finding(TRIGGER_INACTIVE, System.Logger.Level.ERROR, "definitions/actions/" + action.id() + ".yml", "triggers." + declared.id(),
                        "Trigger id is owned by action " + registered.actionId() + " instead of " + action.id() + ".",
                        "trigger owned by " + action.id()));
                }
                // This test runs whether or not the trigger was found, so one trigger can produce
                // two TRIGGER_INACTIVE findings.
                if (declared.batchIntervalSeconds() > 0 && !snapshot.waveTimerScheduled()) {
                    findings.add(finding(TRIGGER_INACTIVE, System.Logger.Level.ERROR, "definitions/actions/" + action.id() + ".yml", "triggers." + declared.id() + ".batchInterval",
                        "Batch trigger is configured but the wave timer is not scheduled.", "wave timer scheduled"));
                }
            }
        }
        reportActionLookupCollisions(snapshot.activeDefinitions(), findings);
        reportRootCommandCollisions(snapshot.activeDefinitions(), findings);
        // The severity policy returns an Optional per finding, and flatMap keeps only the ones
        // that are present.
        return BitReport.of(findings.stream()
            .map(BitSeverityPolicy::effectiveFinding)
            .flatMap(Optional::stream)
            .toList());
    }

    /**
     * If there is no action manager, the registered set and the action list stay empty, so every
     * loaded definition is reported as not registered.
     */
    private static BitReport check() {
        ActionManager manager = ActionServices.actionManager();
        List<ActionDefinition> actions = new ArrayList<>();
        Set<String> registered = Set.of();
        if (manager != null) {
            registered = manager.getActionIds();
            // Ids are sorted before lookup, so the collision passes see actions in a stable order
            // and the same action always counts as first owner; ids whose lookup returns empty are
            // skipped.
            manager.getActionIds().stream().sorted().map(manager::getAction).flatMap(Optional::stream).forEach(actions::add);
        }
        PhysicalTriggerManager triggers = PhysicalTriggerManager.instance();
        // A plain put means that on a clash of normalized trigger ids the last one wins here,
        // before Snapshot's first-wins merge ever sees it.
        Map<String, PhysicalTriggerSpec> registeredTriggers = new HashMap<>();
        for (PhysicalTriggerSpec trigger : triggers.getTriggers()) {
            registeredTriggers.put(normalize(trigger.id()), trigger);
        }
        return report(new Snapshot(
            ActionConfigLoader.loadedDefinitions(), registered, actions, ActionManager.registrationFailures(),
            registeredTriggers, triggers.isWaveTimerScheduled()
        ));
    }

    private static void reportActionLookupCollisions(List<ActionDefinition> actions, List<BitFinding> findings) {
        Map<String, String> owners = new HashMap<>();
        // Reserved built-in action name.
        owners.put("cancel", "built-in CANCEL");
        for (ActionDefinition action : actions) {
            registerName(owners, action.id(), action.id(), "actions." + action.id(), findings);
            // An alias is optional; a null or blank alias adds no name.
            if (action.alias() != null && !action.alias().isBlank()) {
                registerName(owners, action.alias(), action.id(), "actions." + action.id() + ".alias", findings);
            }
        }
    }

    private static void reportRootCommandCollisions(List<ActionDefinition> actions, List<BitFinding> findings) {
        Map<String, String> owners = new HashMap<>();
        // Reserved built-in root commands.
        owners.put("rtp", "built-in /rtp");
        // Root command names and aliases are kept apart from action names, so an action id may
        // equal another action's command name without a finding.
        owners.put("wild", "built-in /wild");
        for (ActionDefinition action : actions) {
            ActionDefinition.CommandSpec command = action.command();
            // Actions without a configured command take no part in root-command checks.
            if (!command.isConfigured()) continue;
            registerName(owners, command.name(), action.id(), "actions." + action.id() + ".command.name", findings);
            for (String alias : command.aliases()) {
                registerName(owners, alias, action.id(), "actions." + action.id() + ".command.aliases", findings);
            }
        }
    }

    /**
     * putIfAbsent keeps the first owner of a name. Example: "home" with alias "h" owns "h", so a
     * later action "hub" with alias "H" gets a finding on its alias path.
     */
    private static void registerName(Map<String, String> owners,
                                     String name,
                                     String owner,
                                     String path,
                                     List<BitFinding> findings) {
        // Null or blank names are skipped, so they never claim a name or cause a finding.
        if (name == null || name.isBlank()) return;
        String key = normalize(name);
        String previous = owners.putIfAbsent(key, owner);
        // Owners are compared ignoring case, so an action that reuses its own id as its alias is
        // not a collision.
        if (previous != null && !previous.equalsIgnoreCase(owner)) {
            findings.add(finding(NAME_COLLISION, System.Logger.Level.ERROR, "action definitions", path,
                "Name or alias '" + name + "' is shared by " + previous + " and " + owner + ".",
                "unique action and command names"));
        }
    }

    private static BitFinding finding(BitCode code, System.Logger.Level severity, String source, String path,
                                      String message, String expected) {
        // The remediation text always comes from the code, so every finding for a code carries the
        // same advice.
        return BitFinding.of(code, severity, source, path, message, expected, code.remediation());
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the server's default locale; a null value would
     * throw.
     */
    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }
}
