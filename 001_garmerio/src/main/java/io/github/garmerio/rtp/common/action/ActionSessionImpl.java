/*
 * One running action: its participants, who of them is still in, their boundary violations and
 * last known positions, and the lifecycle that drives it. triggerStart runs onStart (whose step
 * gates are checked for the first participant) and arms the time limit; a boundary violation runs
 * the confinement's outside actions for that player; a death takes the player out and runs
 * onDeath; expiry runs onExpire; and the session ends (disarm runs onEnd) when it expires, is
 * cancelled, or one or no participants remain. Steps run their action maps in order: ACTION runs
 * a built-in action, FOR_EACH repeats its actions per participant, CONSOLE dispatches commands,
 * PLAYER dispatches them as the player, run nests actions, and gate skips the map when it fails.
 * A command that names [player] where no player is bound is fanned out, once per participant.
 * runCommand runs a subcommand's steps with [sender] and [args].
 * Everything the session does to the world goes through its Simulation: the live runtime
 * dispatches on the server, a dry run records.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.api.action.ActionContext;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.action.ActionGateContext;
import io.github.garmerio.server.api.CallerLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class ActionSessionImpl {
    /** Built-in actions for ACTION steps: end the session as cancelled or expired, or take the bound player out. */
    public static final Vocabulary ACTION_NAMES = new Vocabulary("action name", List.of("CANCEL", "EXPIRE", "ELIMINATE"));
    /** Scoreboard objectives the session keeps per participant: violations so far, and 1 while still in. */
    public static final Vocabulary MANAGED_OBJECTIVES = new Vocabulary("managed objective", List.of("rtp_violations", "rtp_alive"));

    /** What the session does to the outside world. */
    public interface Simulation {
        long currentTimeMillis();

        void schedule(long delayTicks, Runnable task);

        void dispatch(String command);

        void note(String message);

        /** The player's name, or null when unknown (the UUID stands in). */
        String playerName(UUID participantId);

        GateTrace gateTrace();

        default void unknownAction(String name) {
            note("Unknown ACTION ignored: " + name);
        }

        /** Sets a managed objective's score for the player; a dry run keeps no scores. */
        default void setScore(UUID participantId, String objective, int score) {
        }
    }

    private final UUID sessionId;
    private final ActionDefinition definition;
    private final List<UUID> participants;
    private final ActionContext context;
    private final Map<String, String> metadata;
    private final String worldName;
    private final int centerX;
    private final int centerZ;
    private final Integer queueSize;
    private final Consumer<ActionSessionImpl> onClose;
    private final Map<UUID, CallerLocation> origins;
    private final Simulation runtime;
    private final Set<UUID> alive = new LinkedHashSet<>();
    private final Map<UUID, Integer> violations = new HashMap<>();
    private final Map<UUID, CallerLocation> positions = new HashMap<>();
    private boolean active;
    private boolean started;
    private boolean closing;
    private long startedAt;

    public ActionSessionImpl(UUID sessionId, ActionDefinition definition, List<UUID> participants, ActionContext context,
                             Map<String, String> metadata, String worldName, int centerX, int centerZ, Integer queueSize,
                             Consumer<ActionSessionImpl> onClose, Map<UUID, CallerLocation> origins, Simulation runtime) {
        this.sessionId = sessionId;
        this.definition = definition;
        this.participants = List.copyOf(participants);
        this.context = context == null ? ActionContext.EMPTY : context;
        this.metadata = metadata == null ? Map.of() : metadata;
        this.worldName = worldName;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.queueSize = queueSize;
        this.onClose = onClose;
        this.origins = origins == null ? Map.of() : origins;
        this.runtime = runtime;
        alive.addAll(this.participants);
        positions.putAll(this.origins);
    }

    public String actionId() { return definition.id(); }

    /** The participants still in. */
    public synchronized Set<UUID> participants() { return Set.copyOf(alive); }

    public synchronized void triggerStart() {
        if (started) return;
        started = true;
        active = true;
        startedAt = runtime.currentTimeMillis();
        for (UUID participant : participants) {
            runtime.setScore(participant, "rtp_alive", 1);
            runtime.setScore(participant, "rtp_violations", 0);
        }
        runStage("onStart", baseTokens(), true);
        long duration = definition.confinement().durationSeconds();
        if (duration > 0 && active) runtime.schedule(duration * 20L, this::triggerExpire);
    }

    /** Runs a subcommand's steps with [sender] and [args]; a session not started runs them as if it were. */
    public synchronized void runCommand(List<Map<String, Object>> steps, String sender, String args) {
        Map<String, String> tokens = baseTokens();
        tokens.put("sender", sender);
        tokens.put("args", args);
        if (!started) active = true;
        runActions(steps, tokens);
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized int getViolations(UUID participant) {
        return violations.getOrDefault(participant, 0);
    }

    /** The participant was found outside the boundary at x, y, z of world, for the count-th time. */
    public synchronized void triggerBoundaryViolation(UUID participant, String world, int x, int y, int z, int count) {
        if (!active || !alive.contains(participant)) return;
        violations.put(participant, count);
        positions.put(participant, new CallerLocation(world, x, y, z));
        runtime.setScore(participant, "rtp_violations", count);
        Map<String, String> tokens = bind(baseTokens(), "player", participant);
        tokens.put("world", world);
        tokens.put("x", String.valueOf(x));
        tokens.put("y", String.valueOf(y));
        tokens.put("z", String.valueOf(z));
        tokens.put("violations", String.valueOf(count));
        runActions(definition.confinement().outsideActions(), tokens);
    }

    /** The participant died; winner (may be null) is who won against them. */
    public synchronized void triggerDeath(UUID participant, UUID winner) {
        if (!active || !alive.remove(participant)) return;
        runtime.setScore(participant, "rtp_alive", 0);
        Map<String, String> tokens = bind(baseTokens(), "player", participant);
        if (winner != null) bind(tokens, "winner", winner);
        runStage("onDeath", tokens, false);
        endIfDecided();
    }

    public synchronized void triggerExpire() {
        if (!active) return;
        runStage("onExpire", elapsedTokens(), false);
        disarm();
    }

    /** Ends the session: runs onEnd once, then hands the session to its close callback. */
    public synchronized void disarm() {
        if (!active || closing) return;
        closing = true;
        runStage("onEnd", elapsedTokens(), false);
        active = false;
        if (onClose != null) onClose.accept(this);
    }

    /** A live position report: remembered, and a violation when it lies outside the boundary. */
    synchronized void observe(UUID participant, CallerLocation location) {
        if (!active || location == null || !alive.contains(participant)) return;
        positions.put(participant, location);
        if (!inside(location)) {
            triggerBoundaryViolation(participant, location.worldName(), location.x(), location.y(), location.z(),
                    getViolations(participant) + 1);
        }
    }

    private boolean inside(CallerLocation location) {
        double radius = definition.confinement().radius();
        return radius <= 0 || (location.worldName().equalsIgnoreCase(worldName) && distance(location) <= radius);
    }

    private double distance(CallerLocation location) {
        return Math.hypot(location.x() - centerX, location.z() - centerZ);
    }

    private void cancel() {
        if (!active) return;
        runStage("onCancel", elapsedTokens(), false);
        disarm();
    }

    private void endIfDecided() {
        if (active && alive.size() <= 1) disarm();
    }

    /** Only onStart has a gate context; the step gates of other stages are not evaluated. */
    private void runStage(String stage, Map<String, String> tokens, boolean gated) {
        boolean ending = stage.equals("onEnd") || stage.equals("onExpire") || stage.equals("onCancel");
        for (ActionDefinition.LifecycleStep step : definition.lifecycle().stage(stage)) {
            Runnable run = () -> {
                synchronized (this) {
                    if (!active && !ending) return;
                    if (gated && !step.gateConfig().isEmpty() && !passes(step.gateConfig(), tokens)) return;
                    if (active) runActions(step.actions(), tokens);
                    else {
                        active = true;
                        try {
                            runActions(step.actions(), tokens);
                        } finally {
                            active = false;
                        }
                    }
                }
            };
            if (step.delayTicks() > 0) runtime.schedule(step.delayTicks(), run);
            else run.run();
        }
    }

    private void runActions(List<Map<String, Object>> actions, Map<String, String> tokens) {
        for (Map<String, Object> action : actions) {
            if (!active) return;
            Object gate = action.get("gate");
            if (gate instanceof Map<?, ?> && !passes(gateMap(gate), tokens)) continue;
            for (Map.Entry<String, Object> entry : action.entrySet()) {
                if (!active) return;
                switch (entry.getKey()) {
                    case "ACTION" -> builtIn(String.valueOf(entry.getValue()).trim(), tokens);
                    case "FOR_EACH" -> {
                        int index = 0;
                        for (UUID participant : List.copyOf(alive)) {
                            Map<String, String> each = bind(new HashMap<>(tokens), "player", participant);
                            each.put("index", String.valueOf(++index));
                            runActions(actionList(entry.getValue()), each);
                        }
                    }
                    case "CONSOLE" -> {
                        for (String command : commands(entry.getValue())) fanOut(command, tokens, false);
                    }
                    case "PLAYER" -> {
                        for (String command : commands(entry.getValue())) fanOut(command, tokens, true);
                    }
                    case "run" -> runActions(actionList(entry.getValue()), tokens);
                    default -> { }
                }
            }
        }
    }

    private void builtIn(String name, Map<String, String> tokens) {
        switch (name) {
            case "CANCEL" -> cancel();
            case "EXPIRE" -> triggerExpire();
            case "ELIMINATE" -> {
                UUID player = tokens.get("player_uuid") == null ? null : UUID.fromString(tokens.get("player_uuid"));
                if (player != null && alive.remove(player)) {
                    runtime.setScore(player, "rtp_alive", 0);
                    endIfDecided();
                }
            }
            default -> runtime.unknownAction(name);
        }
    }

    /** Dispatches once with the bound player, or once per participant when the command needs one. */
    private void fanOut(String command, Map<String, String> tokens, boolean asPlayer) {
        boolean needsPlayer = asPlayer || ActionPlaceholderSanitizer.placeholders(command).stream()
                .anyMatch(token -> token.equalsIgnoreCase("player") || token.equalsIgnoreCase("player_uuid"));
        if (tokens.containsKey("player") || !needsPlayer) {
            dispatch(command, tokens, asPlayer);
            return;
        }
        for (UUID participant : List.copyOf(alive)) dispatch(command, bind(new HashMap<>(tokens), "player", participant), asPlayer);
    }

    private void dispatch(String command, Map<String, String> tokens, boolean asPlayer) {
        String rendered = ActionPlaceholderSanitizer.render(command, tokens);
        runtime.dispatch(asPlayer ? "execute as " + tokens.get("player") + " run " + rendered : rendered);
    }

    private boolean passes(Map<String, Object> gate, Map<String, String> tokens) {
        UUID player = tokens.get("player_uuid") != null ? UUID.fromString(tokens.get("player_uuid"))
                : alive.isEmpty() ? null : alive.iterator().next();
        Map<String, Object> gateTokens = new HashMap<>(tokens);
        if (player != null) {
            gateTokens.put("player", name(player));
            gateTokens.put("player_uuid", player.toString());
        }
        return GateEvaluator.evaluateAll(List.of(gate), gateContext(player), metadata, gateTokens, runtime.gateTrace());
    }

    private ActionGateContext gateContext(UUID player) {
        CallerLocation at = player == null ? null : positions.get(player);
        CallerLocation origin = player == null ? null : origins.get(player);
        return new ActionGateContext(sessionId, definition.id(), player, elapsedSeconds(),
                definition.confinement().durationSeconds(), player == null ? 0 : getViolations(player),
                at == null || inside(at), at == null ? 0.0 : distance(at), worldName,
                at == null ? null : (double) at.x(), at == null ? null : (double) at.y(),
                at == null ? null : (double) at.z(), origin == null ? null : (double) origin.y(),
                queueSize, alive.size(), context);
    }

    private long elapsedSeconds() {
        return Math.max(0L, (runtime.currentTimeMillis() - startedAt) / 1000L);
    }

    private Map<String, String> baseTokens() {
        Map<String, String> tokens = new HashMap<>();
        context.values().forEach((k, v) -> tokens.put(k.toLowerCase(Locale.ROOT), v));
        metadata.forEach((k, v) -> tokens.put(k.toLowerCase(Locale.ROOT), v));
        tokens.put("action", definition.id());
        tokens.put("session", sessionId.toString());
        if (worldName != null) tokens.put("world", worldName);
        tokens.put("center_x", String.valueOf(centerX));
        tokens.put("center_z", String.valueOf(centerZ));
        tokens.put("player_count", String.valueOf(alive.size()));
        for (int i = 0; i < participants.size(); i++) {
            tokens.put("player_" + (i + 1), name(participants.get(i)));
            tokens.put("player_uuid_" + (i + 1), participants.get(i).toString());
        }
        return tokens;
    }

    private Map<String, String> elapsedTokens() {
        Map<String, String> tokens = baseTokens();
        tokens.put("elapsed", String.valueOf(elapsedSeconds()));
        return tokens;
    }

    private Map<String, String> bind(Map<String, String> tokens, String name, UUID player) {
        tokens.put(name, name(player));
        tokens.put(name + "_uuid", player.toString());
        return tokens;
    }

    private String name(UUID player) {
        String name = runtime.playerName(player);
        return name == null ? player.toString() : name;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> gateMap(Object gate) {
        return (Map<String, Object>) gate;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> actionList(Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : value instanceof List<?> list ? list : List.of(value)) {
            if (item instanceof Map<?, ?> map) out.add((Map<String, Object>) map);
        }
        return out;
    }

    private static List<String> commands(Object value) {
        List<String> out = new ArrayList<>();
        for (Object item : value instanceof List<?> list ? list : List.of(value)) {
            if (item != null) out.add(item.toString());
        }
        return out;
    }
}
