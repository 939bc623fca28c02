/*
 * Reads the action definitions of definitions/actions/: every .yml or .yaml file directly in the
 * folder is one action, named by the file. A file that does not read or parse is kept as a load
 * failure; a parsed one is kept as a loaded definition (its raw values, for the BIT checks) and
 * validated, and it is registered with the ActionManager only when none of its findings is an
 * ERROR under the current severity policy. Building the ActionDefinition keeps only what the
 * engine runs: unknown stages, step keys, ACTION names and trigger types are dropped here, and
 * durations accept units ("30s", "2m"; bare numbers are seconds, step delays are ticks).
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.selection.region.util.DurationParser;
import io.github.garmerio.rtp.common.selection.region.util.TemporalUnit;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public final class ActionConfigLoader {
    public static final Vocabulary LIFECYCLE_STAGES = new Vocabulary("lifecycle stage",
            List.of("onStart", "onDeath", "onExpire", "onCancel", "onEnd"));
    /** Step keys that shape a step rather than act: its gate, nested actions and delay. */
    public static final Vocabulary STEP_STRUCTURAL_KEYS = new Vocabulary("step structure key", List.of("gate", "run", "delay"));
    public static final Vocabulary STEP_ACTION_KEYS = new Vocabulary("step action key",
            List.of("ACTION", "FOR_EACH", "CONSOLE", "PLAYER"));

    /** Where the loader reports its files, relative to the plugin folder. */
    private static final String DIRECTORY = "definitions/actions/";

    public record LoadedDefinition(String id, Map<String, Object> values, String source) {}

    public record LoadFailure(String source, String message) {}

    private static volatile List<LoadedDefinition> loaded = List.of();
    private static volatile List<LoadFailure> failures = List.of();

    private ActionConfigLoader() {
    }

    /** The definitions the last load parsed, registered or not. */
    public static List<LoadedDefinition> loadedDefinitions() {
        return loaded;
    }

    /** The files the last load could not read or parse. */
    public static List<LoadFailure> loadFailures() {
        return failures;
    }

    /** Loads every definition of the folder (a missing folder holds none) into the manager. */
    public static void loadActionsDirectory(File directory, ActionManager manager) {
        List<LoadedDefinition> parsed = new ArrayList<>();
        List<LoadFailure> failed = new ArrayList<>();
        File[] files = directory == null ? null : directory.listFiles((dir, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".yml") || lower.endsWith(".yaml");
        });
        if (files != null) {
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File file : files) {
                if (!file.isFile()) continue;
                String source = DIRECTORY + file.getName();
                String id = file.getName().substring(0, file.getName().lastIndexOf('.'));
                RtpYamlConfig yaml;
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    yaml = RtpYamlConfig.parse(reader);
                } catch (IOException | RuntimeException failure) {
                    failed.add(new LoadFailure(source, failure.getMessage() == null
                            ? failure.getClass().getSimpleName() : failure.getMessage()));
                    continue;
                }
                LoadedDefinition definition = new LoadedDefinition(id, yaml.getMapValues(false), source);
                parsed.add(definition);
                boolean hasErrors = ActionDefinitionValidator.validate(id, definition.values(), source).findings().stream()
                        .map(BitSeverityPolicy::effectiveFinding)
                        .flatMap(Optional::stream)
                        .anyMatch(finding -> finding.severity() == System.Logger.Level.ERROR);
                if (!hasErrors && manager != null) manager.register(parseDefinition(id, yaml));
            }
        }
        loaded = List.copyOf(parsed);
        failures = List.copyOf(failed);
    }

    /** The runnable form of one definition; id is the action's id. */
    public static ActionDefinition parseDefinition(String id, RtpYamlSection section) {
        Map<String, Object> values = section.getMapValues(false);
        Map<String, Object> command = map(value(values, "command"));
        Map<String, Object> confinement = map(value(values, "confinement"));
        Object outside = value(confinement, "outsideActions");
        if (outside == null) outside = value(confinement, "outsideAction");
        if (outside == null) outside = value(confinement, "onOutsideLimit");
        Object gates = value(values, "gate") != null ? value(values, "gate") : value(values, "gates");
        Object triggers = value(values, "trigger") != null ? value(values, "trigger") : value(values, "triggers");
        Object alias = value(values, "alias");
        Map<String, List<Map<String, Object>>> subcommands = new LinkedHashMap<>();
        map(value(command, "subcommands")).forEach((name, raw) -> subcommands.put(name,
                actions(value(map(raw), "run") != null ? value(map(raw), "run") : value(map(raw), "actions"))));
        return new ActionDefinition(id, alias == null ? null : alias.toString(), gateList(gates), triggers(id, triggers),
                new ActionDefinition.CommandSpec(text(value(command, "name")), strings(value(command, "aliases")), subcommands),
                new ActionDefinition.Lifecycle(lifecycle(map(value(values, "lifecycle")))),
                new ActionDefinition.Confinement(seconds(value(confinement, "duration")),
                        number(value(confinement, "radius")), actions(outside)));
    }

    private static Map<String, List<ActionDefinition.LifecycleStep>> lifecycle(Map<String, Object> lifecycle) {
        Map<String, List<ActionDefinition.LifecycleStep>> stages = new LinkedHashMap<>();
        lifecycle.forEach((stage, steps) -> {
            if (!LIFECYCLE_STAGES.contains(stage)) return;
            List<ActionDefinition.LifecycleStep> list = new ArrayList<>();
            for (Object raw : steps instanceof List<?> items ? items : List.of()) {
                Map<String, Object> step = map(raw);
                if (step.isEmpty()) continue;
                Map<String, Object> gate = gateMap(step.get("gate"));
                long delay = ticks(step.get("delay"));
                List<Map<String, Object>> actions;
                if (!gate.isEmpty() && step.get("run") != null) {
                    actions = actions(step.get("run"));
                } else {
                    Map<String, Object> inline = new LinkedHashMap<>(step);
                    inline.remove("gate");
                    inline.remove("delay");
                    actions = List.of(action(inline));
                }
                list.add(new ActionDefinition.LifecycleStep(gate, actions, delay));
            }
            stages.put(stage, List.copyOf(list));
        });
        return stages;
    }

    /** One action map or a list of them, cleaned. */
    private static List<Map<String, Object>> actions(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : raw instanceof List<?> list ? list : raw == null ? List.of() : List.of(raw)) {
            if (item instanceof Map<?, ?>) out.add(action(map(item)));
        }
        return out;
    }

    /** Keeps the action keys, known ACTION names, nested run and FOR_EACH lists, and the gate. */
    private static Map<String, Object> action(Map<String, Object> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        raw.forEach((key, value) -> {
            switch (key) {
                case "ACTION" -> {
                    if (value != null && ActionSessionImpl.ACTION_NAMES.contains(value.toString().trim())) out.put(key, value);
                }
                case "FOR_EACH", "run" -> out.put(key, actions(value));
                case "gate" -> out.put(key, gateMap(value));
                default -> {
                    if (STEP_ACTION_KEYS.contains(key)) out.put(key, value);
                }
            }
        });
        return out;
    }

    private static List<Map<String, Object>> gateList(Object raw) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : raw instanceof List<?> list ? list : raw == null ? List.of() : List.of(raw)) {
            Map<String, Object> gate = map(item);
            if (!gate.isEmpty()) out.add(gate);
        }
        return out;
    }

    /** A gate written as one map, or as a list of maps merged into one. */
    private static Map<String, Object> gateMap(Object raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> gate : gateList(raw)) out.putAll(gate);
        return out;
    }

    /** A list of triggers, a map of named triggers, or one trigger; unknown types are skipped. */
    private static List<PhysicalTriggerSpec> triggers(String actionId, Object raw) {
        Map<String, Object> named = new LinkedHashMap<>();
        if (raw instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) named.put(actionId + "-" + (i + 1), list.get(i));
        } else if (raw instanceof Map<?, ?> map && map.values().stream().anyMatch(v -> v instanceof Map<?, ?>)) {
            map.forEach((k, v) -> named.put(String.valueOf(k), v));
        } else if (raw instanceof Map<?, ?>) {
            named.put(actionId, raw);
        }
        List<PhysicalTriggerSpec> out = new ArrayList<>();
        named.forEach((name, value) -> {
            Map<String, Object> trigger = map(value);
            Object type = value(trigger, "type");
            PhysicalTriggerSpec.TriggerType triggerType = Arrays.stream(PhysicalTriggerSpec.TriggerType.values())
                    .filter(t -> t.name().equals(String.valueOf(type))).findFirst().orElse(null);
            if (triggerType == null) return;
            String id = text(value(trigger, "id"));
            out.add(new PhysicalTriggerSpec(id == null ? name : id, actionId, triggerType, text(value(trigger, "world")),
                    integer(value(trigger, "x")), integer(value(trigger, "y")), integer(value(trigger, "z")),
                    seconds(value(trigger, "batchInterval"))));
        });
        return out;
    }

    private static long seconds(Object raw) {
        var parsed = raw == null ? null : DurationParser.parse(raw.toString(), TemporalUnit.SECOND);
        return parsed == null ? 0L : Math.max(0L, (long) (parsed.toMillis() / 1000.0));
    }

    private static long ticks(Object raw) {
        var parsed = raw == null ? null : DurationParser.parse(raw.toString(), TemporalUnit.TICK);
        return parsed == null ? 0L : Math.max(0L, (long) (parsed.toMillis() / 50.0));
    }

    private static double number(Object raw) {
        if (raw instanceof Number n) return n.doubleValue();
        try {
            return raw == null ? 0.0 : Double.parseDouble(raw.toString().trim());
        } catch (NumberFormatException invalid) {
            return 0.0;
        }
    }

    private static Integer integer(Object raw) {
        return raw instanceof Number n ? Integer.valueOf(n.intValue()) : null;
    }

    private static String text(Object raw) {
        return raw == null || raw.toString().isBlank() ? null : raw.toString().trim();
    }

    private static List<String> strings(Object raw) {
        List<String> out = new ArrayList<>();
        for (Object item : raw instanceof List<?> list ? list : raw == null ? List.of() : List.of(raw)) {
            if (text(item) != null) out.add(text(item));
        }
        return out;
    }

    /** The value of the first key equal to key ignoring case, as the validator looks keys up. */
    private static Object value(Map<String, Object> map, String key) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return Map.of();
        Map<String, Object> out = new LinkedHashMap<>();
        ((Map<Object, Object>) map).forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }
}
