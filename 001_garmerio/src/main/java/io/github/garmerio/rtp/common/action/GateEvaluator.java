/*
 * Decides the gates of an action. A gate is a map from gate type to its settings, and it passes
 * only when every type in it passes; evaluateAll checks every gate of a list (each one is reported
 * to the trace with its reason) and passes only when all of them do. Numeric gates compare a value
 * of the ActionGateContext with a GateExpressionParser expression; scoreboard gates read the
 * player's score from the server; command gates render their commands with the tokens in reach
 * and pass when every command succeeds, through the trace when one is given (a simulation records
 * them) and on the live server otherwise. Unknown gate types and unknown values fail.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.api.action.ActionGateContext;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoublePredicate;

/**
 * Holds no state: evaluateAll is the only public entry, evaluate picks the check for one gate
 * type, and compare, both, scoreboard and command each turn that check into an Outcome. An Outcome
 * is a pass flag plus a readable reason.
 */
public final class GateEvaluator {
    /**
     * Type names are listed here in camelCase, but evaluate lower-cases the type before matching,
     * so "participantCount" and "participantcount" reach the same check. "inside" takes only a
     * plain true/false value, so it has no entry in the sub-key maps.
     */
    public static final Vocabulary GATE_TYPES = new Vocabulary("gate type", List.of(
            "scoreboard", "command", "players", "participants", "participantCount", "queue",
            "violations", "time", "position", "inside"));
    /** Settings each gate type accepts in its map form, by lower-case type. */
    public static final Map<String, Set<String>> GATE_SUB_KEYS = Map.of(
            "scoreboard", Set.of("objective", "matches", "range"),
            "command", Set.of("execute", "run"),
            "players", Set.of("count"),
            "participants", Set.of("count"),
            "participantcount", Set.of("count"),
            "queue", Set.of("count"),
            "violations", Set.of("count"),
            "time", Set.of("elapsed", "remaining"),
            "position", Set.of("distance", "elevationDelta"));
    /** Per type, groups of settings of which at least one must be given. */
    public static final Map<String, List<Set<String>>> GATE_REQUIRED_SUB_KEYS = Map.of(
            "scoreboard", List.of(Set.of("objective"), Set.of("matches", "range")),
            "command", List.of(Set.of("execute", "run")),
            "players", List.of(Set.of("count")),
            "participants", List.of(Set.of("count")),
            "participantcount", List.of(Set.of("count")),
            "queue", List.of(Set.of("count")),
            "violations", List.of(Set.of("count")),
            "time", List.of(Set.of("elapsed", "remaining")),
            "position", List.of(Set.of("distance", "elevationDelta")));

    /**
     * Only static members, so no instance is ever made.
     */
    private GateEvaluator() {
    }

    private record Outcome(boolean passed, String reason) {}

    /**
     * True when every gate passes; an empty list passes. Command payloads see the metadata, the
     * given tokens and the context's values.
     */
    public static boolean evaluateAll(List<Map<String, Object>> gates, ActionGateContext context,
                                      Map<String, String> metadata, Map<String, Object> tokens, GateTrace trace) {
        // A failed gate does not stop the loop, so every gate reaches the trace and the command
        // gates of later gates still run.
        boolean all = true;
        // A null list passes, just like an empty one.
        if (gates == null) return true;
        for (Map<String, Object> gate : gates) {
            // A null or empty gate is skipped: it counts as passing and is not reported to the
            // trace.
            if (gate == null || gate.isEmpty()) continue;
            boolean passed = true;
            List<String> reasons = new ArrayList<>();
            // Every type in the gate is evaluated, and &= keeps the gate failed once any type
            // fails. Example: {players: ">2", inside: "true"} with 3 players standing outside
            // gives a failed gate with the reason "players 3 matches >2; inside boundary is
            // false".
            for (Map.Entry<String, Object> entry : gate.entrySet()) {
                Outcome outcome = evaluate(entry.getKey(), entry.getValue(), context, metadata, tokens, trace);
                passed &= outcome.passed();
                reasons.add(outcome.reason());
            }
            if (trace != null) trace.onOutcome(gate, passed, String.join("; ", reasons));
            all &= passed;
        }
        return all;
    }

    private static Outcome evaluate(String type, Object value, ActionGateContext context, Map<String, String> metadata,
                                    Map<String, Object> tokens, GateTrace trace) {
        // A non-map value is the short form. For the count types it is the expression itself. For
        // time and position it leaves settings null, which makes both() fail.
        Map<?, ?> settings = value instanceof Map<?, ?> map ? map : null;
        return switch (type.toLowerCase(Locale.ROOT)) {
            case "players", "participants", "participantcount" ->
                    compare(type, settings == null ? value : settings.get("count"), (double) context.playerCount());
            // A null queue size makes compare report "no value to compare" rather than pass.
            case "queue" -> compare(type, settings == null ? value : settings.get("count"),
                    context.queueSize() == null ? null : context.queueSize().doubleValue());
            case "violations" -> compare(type, settings == null ? value : settings.get("count"), (double) context.violations());
            // Elapsed always has a value, but remaining may be null, in which case a remaining
            // condition fails.
            case "time" -> both(settings,
                    "elapsed", (double) context.elapsedSeconds(),
                    "remaining", context.remainingSeconds() == null ? null : context.remainingSeconds().doubleValue());
            case "position" -> both(settings, "distance", context.distance(), "elevationDelta", context.elevationDelta());
            case "inside" -> {
                // Accepts true or false in any case, with spaces around it. A Boolean works
                // through String.valueOf, but a map or any other text fails.
                String text = String.valueOf(value).trim();
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                    yield new Outcome(false, "inside: unknown value " + value);
                }
                boolean wanted = Boolean.parseBoolean(text);
                // The gate passes when the boundary state equals the wanted one, so "false" asks
                // for the player to be outside.
                yield new Outcome(context.insideBoundary() == wanted, "inside boundary is " + context.insideBoundary());
            }
            case "scoreboard" -> scoreboard(settings, context);
            // In map form, execute is used over run. When both are missing, command gets null and
            // fails with "nothing to run".
            case "command" -> command(settings == null ? value : settings.get("execute") != null
                    ? settings.get("execute") : settings.get("run"), context, metadata, tokens, trace);
            // An unknown type fails, and with it the whole gate.
            default -> new Outcome(false, "unknown gate type " + type);
        };
    }

    /** Both settings, each only when given; the map form must give at least one. */
    private static Outcome both(Map<?, ?> settings, String first, Double firstValue, String second, Double secondValue) {
        // The short form, or a map with neither key, fails instead of passing by default.
        if (settings == null || (settings.get(first) == null && settings.get(second) == null)) {
            return new Outcome(false, "needs " + first + " or " + second);
        }
        // Each setting is compared only when it is given. With just one given, its outcome is
        // returned alone: {elapsed: ">=60"} at 75 seconds gives "elapsed 75 matches >=60".
        Outcome a = settings.get(first) == null ? null : compare(first, settings.get(first), firstValue);
        Outcome b = settings.get(second) == null ? null : compare(second, settings.get(second), secondValue);
        if (a == null) return b;
        if (b == null) return a;
        // When both are given, both must pass, and the two reasons are joined with ", ".
        return new Outcome(a.passed() && b.passed(), a.reason() + ", " + b.reason());
    }

    private static Outcome compare(String label, Object expression, Double actual) {
        // Non-string values are turned into text first, so an Integer 5 becomes "5", an exact
        // match.
        DoublePredicate condition = expression == null ? null : GateExpressionParser.parse(String.valueOf(expression));
        // The expression is checked before the value, so a bad expression is reported as invalid
        // even when no value exists.
        if (condition == null) return new Outcome(false, label + ": invalid expression " + expression);
        if (actual == null) return new Outcome(false, label + ": no value to compare");
        boolean passed = condition.test(actual);
        return new Outcome(passed, label + " " + number(actual) + (passed ? " matches " : " does not match ")
                + String.valueOf(expression).trim());
    }

    private static Outcome scoreboard(Map<?, ?> settings, ActionGateContext context) {
        // A scoreboard gate needs the map form, since the short form leaves settings null and
        // fails with "no objective".
        Object objective = settings == null ? null : settings.get("objective");
        if (objective == null || objective.toString().isBlank()) return new Outcome(false, "scoreboard: no objective");
        ServerAccessor server = ServerAccessors.get();
        // With no server accessor or no player id there is no score, and the gate fails. The
        // objective is trimmed before the lookup.
        Integer score = server == null || context.playerId() == null ? null
                : server.getScoreboardScore(context.playerId(), objective.toString().trim());
        if (score == null) return new Outcome(false, "scoreboard " + objective + ": no score");
        // matches is used over range. With neither given, compare gets null and reports an invalid
        // expression.
        Object expression = settings.get("matches") != null ? settings.get("matches") : settings.get("range");
        return compare("scoreboard " + objective, expression, score.doubleValue());
    }

    private static Outcome command(Object commands, ActionGateContext context, Map<String, String> metadata,
                                   Map<String, Object> tokens, GateTrace trace) {
        // A list is used as it is, a single value is wrapped, and null becomes empty. An empty
        // list fails.
        List<?> list = commands instanceof List<?> many ? many : commands == null ? List.of() : List.of(commands);
        if (list.isEmpty()) return new Outcome(false, "command: nothing to run");
        // Values are put in layers, so a later put wins on the same key: context values, then
        // metadata, then the built-in action, session and count values, then tokens last. Keys are
        // lower-cased as they are added.
        Map<String, String> values = new HashMap<>();
        context.context().values().forEach((k, v) -> values.put(k.toLowerCase(Locale.ROOT), v));
        if (metadata != null) metadata.forEach((k, v) -> values.put(k.toLowerCase(Locale.ROOT), v));
        values.put("action", context.actionId());
        values.put("session", String.valueOf(context.sessionId()));
        values.put("player_count", String.valueOf(context.playerCount()));
        if (context.worldName() != null) values.put("world", context.worldName());
        values.put("elapsed", String.valueOf(context.elapsedSeconds()));
        values.put("violations", String.valueOf(context.violations()));
        if (context.remainingSeconds() != null) values.put("remaining", String.valueOf(context.remainingSeconds()));
        if (tokens != null) tokens.forEach((k, v) -> values.put(k.toLowerCase(Locale.ROOT), String.valueOf(v)));
        // Commands run in order, and the first failure stops the loop, so later commands never
        // run. When a trace is given, commands go to the trace and not to the server.
        for (Object command : list) {
            String rendered = ActionPlaceholderSanitizer.render(String.valueOf(command), values);
            boolean succeeded;
            if (trace != null) {
                succeeded = trace.simulateCommand(rendered);
            } else {
                ServerAccessor server = ServerAccessors.get();
                // With no server accessor the command fails. Its output is discarded by the empty
                // consumer.
                succeeded = server != null && server.executeCommandWithCapture(rendered, line -> { });
            }
            if (!succeeded) return new Outcome(false, "command failed: " + rendered);
        }
        return new Outcome(true, "command succeeded");
    }

    private static String number(double value) {
        // Whole numbers print without a fraction, so 3.0 gives "3" while 2.5 stays "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
