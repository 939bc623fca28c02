/*
 * The [token] placeholders of action payloads: which tokens exist, which ones each place of a
 * definition provides (every payload gets the common tokens; gates, FOR_EACH blocks, fan-out
 * commands, command gates, outside actions, subcommands and each lifecycle stage add their own),
 * and the substitution itself. Indexed tokens are declared once with the suffix _n, so player_2
 * is known wherever player_n is. Values are sanitised before they go into a command: anything
 * other than letters, digits and _ . : + - is dropped, so a value cannot add arguments, break a
 * quote or start a second command.
 */
package io.github.garmerio.rtp.common.action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ActionPlaceholderSanitizer {
    public static final Set<String> COMMON_TOKENS = Set.of(
            "action", "session", "trigger", "world", "center_x", "center_z", "player_count", "player_n", "player_uuid_n");
    public static final Set<String> PRE_GATE = Set.of("player", "player_uuid");
    public static final Set<String> SUBCOMMAND = Set.of("sender", "args");
    public static final Set<String> OUTSIDE_ACTION = Set.of("player", "player_uuid", "x", "y", "z", "violations");
    public static final Set<String> FOR_EACH = Set.of("player", "player_uuid", "index");
    public static final Set<String> FAN_OUT = Set.of("player", "player_uuid");
    public static final Set<String> GATE_COMMAND = Set.of("elapsed", "remaining", "violations");
    /** Tokens each lifecycle stage adds; the keys are the stage names as written in definitions. */
    public static final Map<String, Set<String>> STAGE_TOKENS = Map.of(
            "onStart", Set.of(),
            "onDeath", Set.of("player", "player_uuid", "winner", "winner_uuid"),
            "onExpire", Set.of("elapsed"),
            "onCancel", Set.of("elapsed"),
            "onEnd", Set.of("elapsed"));

    private static final Pattern TOKEN = Pattern.compile("\\[(\\w+)]");
    private static final Pattern INDEXED = Pattern.compile("(\\w+?)_\\d+");
    private static final Pattern UNSAFE = Pattern.compile("[^A-Za-z0-9_.:+\\-]");
    private static final Set<String> KNOWN = known();

    private ActionPlaceholderSanitizer() {
    }

    /** The tokens written in the payload, in order, without brackets. */
    public static List<String> placeholders(String payload) {
        List<String> tokens = new ArrayList<>();
        if (payload == null) return tokens;
        Matcher matcher = TOKEN.matcher(payload);
        while (matcher.find()) tokens.add(matcher.group(1));
        return tokens;
    }

    /** Whether the scope offers the token, ignoring case; player_3 is offered by player_n. */
    public static boolean inScope(String token, Set<String> scope) {
        String key = token.toLowerCase(Locale.ROOT);
        if (scope.contains(key)) return true;
        Matcher indexed = INDEXED.matcher(key);
        return indexed.matches() && scope.contains(indexed.group(1) + "_n");
    }

    public static Set<String> knownTokens() {
        return KNOWN;
    }

    /**
     * Replaces each [token] that has a value (keys ignore case) by the sanitised value; tokens
     * without a value are left as written.
     */
    public static String render(String payload, Map<String, String> values) {
        Matcher matcher = TOKEN.matcher(payload);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String value = values.get(matcher.group(1).toLowerCase(Locale.ROOT));
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    value == null ? matcher.group() : UNSAFE.matcher(value).replaceAll("")));
        }
        return matcher.appendTail(out).toString();
    }

    private static Set<String> known() {
        Set<String> all = new HashSet<>(COMMON_TOKENS);
        for (Set<String> set : List.of(PRE_GATE, SUBCOMMAND, OUTSIDE_ACTION, FOR_EACH, FAN_OUT, GATE_COMMAND)) all.addAll(set);
        STAGE_TOKENS.values().forEach(all::addAll);
        return Set.copyOf(all);
    }
}
