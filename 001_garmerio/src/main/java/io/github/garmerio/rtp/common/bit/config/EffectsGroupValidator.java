/*
 * Checks every group file under the effects directory and reports problems as findings instead of
 * throwing. check indexes the groups by lower-cased file stem, then checkGroup validates each
 * group's keys, stage, value types, inherit entries and effect tokens. checkGroup returns the
 * parent names that resolved, and these become the edges of an inherit graph. findCycles walks
 * that graph depth-first only after every group has been read. All helpers append to one shared
 * findings list, so per-group findings come in document order and cycle findings come last.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.KeyPath;
import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.effectsapi.common.EffectsGroupKeys;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;

import java.lang.System.Logger.Level;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Validates every {@code definitions/effects} group: unknown keys, a missing, unknown or
 * undispatched {@code when:} stage, wrongly typed values, unresolved {@code inherit:} entries,
 * inherit cycles and unknown effects.
 *
 * <p>Unknown effects are only checked when the environment supplies the registered effect names.
 */
public final class EffectsGroupValidator implements ConfigOwnerCheck {
    public static final String DIRECTORY = "definitions/effects";

    /**
     * Shared subsystem tag for every code registered below.
     */
    private static final String SUBSYSTEM = "config";

    public static final BitCode UNKNOWN_KEY = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
            1600, "RTP_EFFECTS_UNKNOWN_KEY", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Remove or rename the key; an effect group accepts only version, when, permission, players, inherit and effects."));

    public static final BitCode MISSING_STAGE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
            1601, "RTP_EFFECTS_MISSING_STAGE", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Add when: <stage>; a group without a stage never fires."));

    public static final BitCode UNKNOWN_STAGE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
            1602, "RTP_EFFECTS_UNKNOWN_STAGE", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Set when: to one stage token, e.g. preteleport or postteleport."));

    /**
     * Unlike most neighbouring codes, this one is registered without passing through
     * BitSeverityPolicy.stagedConfig.
     */
    public static final BitCode STAGE_NOT_DISPATCHED = RtpBitCodes.RTP.register(
            1603, "RTP_EFFECTS_STAGE_NOT_DISPATCHED", Level.WARNING, BitTier.PBIT, SUBSYSTEM, "",
            "No platform fires this stage; bind the group to a dispatched stage or use an action instead.");

    public static final BitCode INHERIT_UNRESOLVED = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
            1604, "RTP_EFFECTS_INHERIT_UNRESOLVED", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Name an existing group file in definitions/effects (without .yml) or remove the entry."));

    /**
     * Like STAGE_NOT_DISPATCHED, this code skips BitSeverityPolicy.stagedConfig.
     */
    public static final BitCode INHERIT_CYCLE = RtpBitCodes.RTP.register(
            1605, "RTP_EFFECTS_INHERIT_CYCLE", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Break the inherit: loop; at runtime the walk is truncated and effects are lost.");

    public static final BitCode UNKNOWN_EFFECT = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
            1606, "RTP_EFFECTS_UNKNOWN_EFFECT", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "Use a registered effect name (first token before '.') or install the addon that provides it."));

    public static final BitCode BAD_TYPE = BitSeverityPolicy.stagedConfig(RtpBitCodes.RTP.register(
            1607, "RTP_EFFECTS_BAD_TYPE", Level.ERROR, BitTier.PBIT, SUBSYSTEM, "",
            "when and permission take one string; players, inherit and effects take a list of strings."));

    /**
     * The only instance, since the constructor is private and the checker keeps no per-instance
     * state.
     */
    public static final EffectsGroupValidator INSTANCE = new EffectsGroupValidator();

    /**
     * Accepted keys are exactly the EffectsGroupKeys constant names, so any lookup by key.name()
     * elsewhere in this class uses the same spelling.
     */
    private static final Vocabulary KEYS = new Vocabulary("effect group key", Arrays.stream(EffectsGroupKeys.values())
            .map(EffectsGroupKeys::name)
            .toList());

    private static final Vocabulary STAGES = new Vocabulary("effect stage", EffectStage.tokens());

    private EffectsGroupValidator() {
    }

    @Override
    public String id() {
        return "effects";
    }

    @Override
    public boolean owns(String path) {
        return ConfigReferenceCheck.inDirectory(path, DIRECTORY);
    }

    @Override
    public List<BitFinding> check(ConfigSnapshot snapshot, ConfigEnvironment environment) {
        List<BitFinding> findings = new ArrayList<>();
        // A null snapshot yields an empty list rather than an error.
        if (snapshot == null) return findings;

        // Keys are lower-cased stems, so Base.yml and base.yml collide; putIfAbsent keeps
        // whichever documentsIn returned first and silently ignores the other.
        Map<String, ConfigSnapshot.Document> groups = new LinkedHashMap<>();
        for (ConfigSnapshot.Document document : snapshot.documentsIn(DIRECTORY).values()) {
            groups.putIfAbsent(document.stem().toLowerCase(Locale.ROOT), document);
        }

        // With no environment, or no effect names from it, effects stays empty and unknown-effect
        // checks are skipped entirely.
        Optional<Vocabulary> effects = environment == null
                ? Optional.empty()
                : environment.effects().map(names -> new Vocabulary("effect", names));

        // Maps each group to its resolved parents only; unresolved names never enter the graph, so
        // every node reached by walk has a document in groups.
        Map<String, List<String>> edges = new LinkedHashMap<>();
        for (Map.Entry<String, ConfigSnapshot.Document> group : groups.entrySet()) {
            edges.put(group.getKey(), checkGroup(group.getValue(), groups.keySet(), effects, findings));
        }
        // Must run after the loop, because a cycle can only be seen once every group's edges are
        // known.
        findCycles(groups, edges, findings);
        return findings;
    }

    /**
     * Appends this group's findings and returns its resolved parents, lower-cased and in list
     * order, with duplicates kept.
     */
    private static List<String> checkGroup(ConfigSnapshot.Document document, Set<String> groupNames,
        Optional<Vocabulary> effects, List<BitFinding> findings) {
        String source = document.path();
        Map<String, Object> values = document.values();

        // Each unknown key gets its own finding, with a close accepted key as the hint when one
        // exists and otherwise the code's remediation.
        for (String key : values.keySet()) {
            if (KEYS.contains(key)) continue;
            findings.add(BitFinding.of(UNKNOWN_KEY, source, key, "Unknown effect group key: " + key,
                String.join(", ", KEYS.values()),
                KEYS.suggest(key).orElse(UNKNOWN_KEY.remediation())));
        }

        checkStage(document, values.get(EffectsGroupKeys.when.name()), findings);

        // permission is optional and only its type is checked.
        Object permission = values.get(EffectsGroupKeys.permission.name());
        if (permission != null && !isScalar(permission)) {
            findings.add(badType(document, EffectsGroupKeys.permission, "a permission node string"));
        }

        // The players list is read just for its type findings; its contents are not used here.
        stringList(document, EffectsGroupKeys.players, values, findings);

        List<String> parents = new ArrayList<>();
        List<String> inherit = stringList(document, EffectsGroupKeys.inherit, values, findings);
        if (inherit != null) {
            KeyPath base = KeyPath.root(document.localizedKey(EffectsGroupKeys.inherit.name()));
            for (int i = 0; i < inherit.size(); i++) {
                String parent = inherit.get(i);
                // Null entries, including wrongly typed entries already reported by stringList,
                // and blank strings are skipped without a finding.
                if (parent == null || parent.isBlank()) continue;
                // Normalised the same way as the group keys, so " Base " resolves to the group
                // from base.yml.
                String name = parent.trim().toLowerCase(Locale.ROOT);
                if (groupNames.contains(name)) {
                    parents.add(name);
                } else {
                    // The finding points at the entry's index in the original list, and the hint
                    // is the closest existing group name.
                    findings.add(BitFinding.of(INHERIT_UNRESOLVED, source, base.index(i).toString(),
                        "inherit references undefined group '" + parent.trim() + "'",
                        String.join(", ", new TreeSet<>(groupNames)),
                        new Vocabulary("group", groupNames).suggest(name)
                            .orElse(INHERIT_UNRESOLVED.remediation())));
                }
            }
        }

        List<String> tokens = stringList(document, EffectsGroupKeys.effects, values, findings);
        // Effect tokens are validated only when a registry vocabulary exists; their list type is
        // still checked either way.
        if (tokens != null && effects.isPresent()) {
            Vocabulary registered = effects.get();
            KeyPath base = KeyPath.root(document.localizedKey(EffectsGroupKeys.effects.name()));
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                if (token == null || token.isBlank()) continue;
                String type = effectType(token);
                // A token whose type is empty, such as one starting with '.', is skipped rather
                // than reported.
                if (type.isEmpty() || registered.contains(type)) continue;
                findings.add(BitFinding.of(UNKNOWN_EFFECT, source, base.index(i).toString(),
                    "Unknown effect '" + type + "' in token '" + token.trim() + "'",
                    String.join(", ", new TreeSet<>(registered.values())),
                    registered.suggest(type).orElse(UNKNOWN_EFFECT.remediation())));
            }
        }
        return parents;
    }

    /**
     * Reports at most one stage problem per group, checking in order: missing, wrong type, unknown
     * token, stage that is never dispatched.
     */
    private static void checkStage(ConfigSnapshot.Document document, Object when, List<BitFinding> findings) {
        String source = document.path();
        String path = document.localizedKey(EffectsGroupKeys.when.name());
        // && binds tighter than ||, so a blank scalar counts as missing, while a blank list falls
        // through to the type check.
        if (when == null || isScalar(when) && when.toString().isBlank()) {
            findings.add(BitFinding.of(MISSING_STAGE, source, path, "Effect group has no when: stage",
                String.join(", ", STAGES.values()), MISSING_STAGE.remediation()));
            return;
        }
        if (!isScalar(when)) {
            findings.add(badType(document, EffectsGroupKeys.when, "one stage token; a list never matches"));
            return;
        }
        String token = when.toString().trim();
        // The token is trimmed before lookup, so surrounding spaces never cause an unknown-stage
        // finding.
        Optional<EffectStage> stage = EffectStage.fromToken(token);
        if (stage.isEmpty()) {
            findings.add(BitFinding.of(UNKNOWN_STAGE, source, path, "Unknown effect stage: " + token,
                String.join(", ", STAGES.values()), STAGES.suggest(token).orElse(UNKNOWN_STAGE.remediation())));
        } else if (!stage.get().dispatched()) {
            findings.add(BitFinding.of(STAGE_NOT_DISPATCHED, source, path,
                "Stage '" + stage.get().token() + "' is never fired by a platform handler",
                dispatchedStages(), STAGE_NOT_DISPATCHED.remediation()));
        }
    }

    /**
     * Reads a list key: null when absent, a single entry for a scalar, and an empty list plus a
     * finding when the value is neither a scalar nor a list.
     */
    private static List<String> stringList(ConfigSnapshot.Document document, EffectsGroupKeys key,
        Map<String, Object> values, List<BitFinding> findings) {
        Object value = values.get(key.name());
        if (value == null) return null;
        // A scalar is accepted as a one-entry list, so inherit: base behaves like inherit: [base],
        // and a number 5 becomes "5".
        if (isScalar(value)) return List.of(value.toString());
        if (!(value instanceof List<?> raw)) {
            findings.add(badType(document, key, "a list of strings"));
            // A map or other object is reported once and returned as an empty list, so callers
            // still get a non-null list and loop over nothing.
            return List.of();
        }
        List<String> out = new ArrayList<>(raw.size());
        KeyPath base = KeyPath.root(document.localizedKey(key.name()));
        for (int i = 0; i < raw.size(); i++) {
            Object entry = raw.get(i);
            if (entry == null || isScalar(entry)) {
                out.add(entry == null ? null : entry.toString());
            } else {
                findings.add(BitFinding.of(BAD_TYPE, document.path(), base.index(i).toString(),
                    key.name() + " entry is not a string", "a string", BAD_TYPE.remediation()));
                // A null placeholder keeps the output aligned with the source indices that callers
                // use in their own per-entry paths.
                out.add(null);
            }
        }
        return out;
    }

    /** Reports each inherit cycle once. */
    private static void findCycles(Map<String, ConfigSnapshot.Document> groups, Map<String, List<String>> edges,
        List<BitFinding> findings) {
        // reported holds each cycle's node set, so the same loop reached from different starting
        // groups yields one finding; done stops fully explored groups from being walked again.
        Set<Set<String>> reported = new HashSet<>();
        Set<String> done = new HashSet<>();
        for (String start : edges.keySet()) {
            walk(start, edges, new ArrayList<>(), done, reported, groups, findings);
        }
    }

    private static void walk(String node, Map<String, List<String>> edges, List<String> stack,
        Set<String> done, Set<Set<String>> reported, Map<String, ConfigSnapshot.Document> groups,
        List<BitFinding> findings) {
        // A node already on the stack means the walk has come back around, and the cycle is the
        // stack slice from that node onward.
        int at = stack.indexOf(node);
        if (at >= 0) {
            List<String> cycle = new ArrayList<>(stack.subList(at, stack.size()));
            // Deduplication is by node set, so every rotation of the same loop matches.
            if (!reported.add(new HashSet<>(cycle))) return;
            // Anchoring on the alphabetically smallest name makes the report order and the
            // document it is attached to independent of walk order.
            String first = new TreeSet<>(cycle).first();
            ConfigSnapshot.Document document = groups.get(first);
            // With stack [b, c, a] looping back to b, the cycle [b, c, a] rotates to [a, b, c] and
            // closes as "a -> b -> c -> a"; a group inheriting itself gives "a -> a".
            List<String> ordered = rotate(cycle, first);
            ordered.add(first);
            findings.add(BitFinding.of(INHERIT_CYCLE, document.path(),
                document.localizedKey(EffectsGroupKeys.inherit.name()),
                "inherit cycle: " + String.join(" -> ", ordered), "an acyclic inherit chain",
                INHERIT_CYCLE.remediation()));
            return;
        }
        // The stack is checked first because a node on the stack is never yet in done.
        if (done.contains(node)) return;
        stack.add(node);
        for (String parent : edges.getOrDefault(node, List.of())) {
            walk(parent, edges, stack, done, reported, groups, findings);
        }
        // Pop, then mark done, so any later walk that reaches this node stops at once instead of
        // re-exploring its ancestors.
        stack.remove(stack.size() - 1);
        done.add(node);
    }

    private static List<String> rotate(List<String> cycle, String first) {
        int start = cycle.indexOf(first);
        // For cycle [b, c, a] and first a, start is 2, giving [a] followed by [b, c].
        List<String> out = new ArrayList<>(cycle.subList(start, cycle.size()));
        out.addAll(cycle.subList(0, start));
        return out;
    }

    /** The effect-registry key for a raw token: everything before the first unescaped {@code .} or whitespace, upper-cased. */
    static String effectType(String token) {
        // A backslash escapes the next character, and both stay in the result: "a\.b.c" stops at
        // the second dot, giving "A\.B".
        String raw = token.trim();
        boolean escaping = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (escaping) {
                escaping = false;
            } else if (c == '\\') {
                escaping = true;
            } else if (c == '.' || Character.isWhitespace(c)) {
                return raw.substring(0, i).toUpperCase(Locale.ROOT);
            }
        }
        // With no separator, the whole trimmed token is the type, so "heal" gives "HEAL".
        return raw.toUpperCase(Locale.ROOT);
    }

    private static BitFinding badType(ConfigSnapshot.Document document, EffectsGroupKeys key, String expected) {
        // Type errors point at the key itself, not at an index inside its value.
        return BitFinding.of(BAD_TYPE, document.path(), document.localizedKey(key.name()),
            key.name() + " has the wrong type", expected, BAD_TYPE.remediation());
    }

    private static boolean isScalar(Object value) {
        // Lists, maps and any other objects are not scalars, which is what the callers' type
        // checks rely on.
        return value instanceof String || value instanceof Number || value instanceof Boolean
            || value instanceof Character;
    }

    private static String dispatchedStages() {
        // LinkedHashSet keeps the EffectStage.values() order and drops repeated tokens.
        Set<String> out = new LinkedHashSet<>();
        for (EffectStage stage : EffectStage.values()) {
            if (stage.dispatched()) out.add(stage.token());
        }
        return String.join(", ", out);
    }
}
