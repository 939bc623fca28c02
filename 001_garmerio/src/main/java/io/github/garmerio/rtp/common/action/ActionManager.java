/*
 * The registry of active action definitions and the sessions they run. register adds a definition
 * (ids and aliases are looked up ignoring case) and hands its physical triggers to the
 * PhysicalTriggerManager, recording a registration failure for a trigger id another action owns.
 * start runs a definition live for a group of players: its gates are checked for the first
 * player, then a session starts centred where it was launched, a boundary monitor reports each
 * participant's position every second while a boundary is set, and a reaper ends a session still
 * active a minute past its time limit (counted as orphaned). The live runtime dispatches on the
 * server and feeds the action CBIT counters. A new manager starts a new generation: it clears the
 * registration failures and the registered triggers. register also puts the definition's command
 * on the server (through the command layer), recording a registration failure for each name that
 * is RTP's own (/rtp, /wild) or that another command holds; close takes the commands off. Bare,
 * the command starts the action for the caller; a subcommand runs its steps for the caller, in
 * the caller's running session of the action or else in a new one.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.commandsapi.common.CommandParameter;
import io.github.garmerio.commandsapi.common.CommandsAPICommand;
import io.github.garmerio.commandsapi.common.localCommands.TreeCommand;
import io.github.garmerio.rtp.api.action.ActionContext;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.action.ActionGateContext;
import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.api.trigger.PhysicalTriggerSpec;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.trigger.PhysicalTriggerManager;
import io.github.garmerio.server.api.CallerLocation;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;
import io.github.garmerio.server.api.TaskHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Stream;

public final class ActionManager implements AutoCloseable {
    /** Seconds past the time limit after which a still-active session counts as orphaned. */
    private static final long REAPER_GRACE_SECONDS = 60L;
    private static final List<RegistrationFailure> FAILURES = new CopyOnWriteArrayList<>();
    private static final Set<String> CORE_COMMANDS = Set.of("rtp", "wild");

    /** kind is what failed to register (trigger, command), target the name that failed. */
    public record RegistrationFailure(String kind, String actionId, String target, String message) {}

    private final Map<String, ActionDefinition> actions = new ConcurrentHashMap<>();
    private final Set<ActionSessionImpl> sessions = ConcurrentHashMap.newKeySet();
    private final List<AutoCloseable> commands = new CopyOnWriteArrayList<>();

    public ActionManager() {
        FAILURES.clear();
        PhysicalTriggerManager.instance().clear();
    }

    public static List<RegistrationFailure> registrationFailures() {
        return List.copyOf(FAILURES);
    }

    /** Adds the definition unless its id is taken; false when it was not added. */
    public boolean register(ActionDefinition definition) {
        if (actions.putIfAbsent(key(definition.id()), definition) != null) return false;
        for (PhysicalTriggerSpec trigger : definition.triggers()) {
            if (!PhysicalTriggerManager.instance().register(trigger)) {
                FAILURES.add(new RegistrationFailure("trigger", definition.id(), trigger.id(),
                        "trigger id is already owned by another action"));
            }
        }
        ActionDefinition.CommandSpec command = definition.command();
        if (!command.isConfigured()) return true;
        BiConsumer<String, String> refused = (name, reason) ->
                FAILURES.add(new RegistrationFailure("command", definition.id(), name, reason));
        List<String> names = new ArrayList<>();
        for (String name : Stream.concat(Stream.of(command.name()), command.aliases().stream()).toList()) {
            if (CORE_COMMANDS.contains(key(name))) refused.accept(name, "/" + key(name) + " is RTP's own command");
            else names.add(name);
        }
        ServerAccessor server = ServerAccessors.get();
        if (names.isEmpty() || server == null) return true;
        ActionCommand root = new ActionCommand(null, names.get(0), definition, null);
        command.subcommands().forEach((name, steps) -> new ActionCommand(root, name, definition, steps));
        commands.add(server.registerCommands(root, refused, names.subList(1, names.size()).toArray(String[]::new)));
        return true;
    }

    /** Takes the actions' commands off the server. */
    @Override
    public void close() throws Exception {
        for (AutoCloseable command : commands) command.close();
        commands.clear();
    }

    /** The definition with this id, or else with this alias. */
    public Optional<ActionDefinition> getAction(String idOrAlias) {
        if (idOrAlias == null) return Optional.empty();
        ActionDefinition byId = actions.get(key(idOrAlias));
        if (byId != null) return Optional.of(byId);
        return actions.values().stream()
                .filter(action -> action.alias() != null && action.alias().equalsIgnoreCase(idOrAlias.trim()))
                .findFirst();
    }

    public Set<String> getActionIds() {
        return actions.values().stream().map(ActionDefinition::id).collect(java.util.stream.Collectors.toSet());
    }

    /**
     * Starts the action live for the players (the first one is the one gates are checked for) at
     * center, or where the first player stands; empty when the action is unknown or a gate fails.
     */
    public Optional<ActionSessionImpl> start(String actionId, List<UUID> players, ActionContext context,
                                             Integer queueSize, CallerLocation center) {
        ActionDefinition definition = getAction(actionId).orElse(null);
        if (definition == null || players == null || players.isEmpty()) return Optional.empty();
        LiveRuntime runtime = new LiveRuntime(definition.id());
        ServerAccessor server = ServerAccessors.get();
        Map<UUID, CallerLocation> origins = new HashMap<>();
        for (UUID player : players) {
            CallerLocation at = server == null ? null : server.resolveCallerLocation(player);
            if (at != null) origins.put(player, at);
        }
        UUID first = players.get(0);
        CallerLocation where = center != null ? center : origins.get(first);
        UUID sessionId = UUID.randomUUID();
        CallerLocation at = origins.get(first);
        ActionGateContext gateContext = new ActionGateContext(sessionId, definition.id(), first, 0L,
                definition.confinement().durationSeconds(), 0, true,
                at == null || where == null ? 0.0 : Math.hypot(at.x() - where.x(), at.z() - where.z()),
                where == null ? null : where.worldName(), at == null ? null : (double) at.x(),
                at == null ? null : (double) at.y(), at == null ? null : (double) at.z(),
                at == null ? null : (double) at.y(), queueSize, players.size(), context);
        Map<String, Object> tokens = Map.of("player", runtime.displayName(first), "player_uuid", first);
        if (!GateEvaluator.evaluateAll(definition.gates(), gateContext, Map.of(), tokens, runtime)) return Optional.empty();
        ActionSessionImpl session = new ActionSessionImpl(sessionId, definition, players, context, Map.of(),
                where == null ? null : where.worldName(), where == null ? 0 : where.x(), where == null ? 0 : where.z(),
                queueSize, sessions::remove, origins, runtime);
        sessions.add(session);
        ActionCbitCounters.observe();
        session.triggerStart();
        if (session.isActive() && definition.confinement().radius() > 0 && server != null) monitor(session, server);
        long limit = definition.confinement().durationSeconds();
        if (session.isActive() && limit > 0) {
            runtime.schedule((limit + REAPER_GRACE_SECONDS) * 20L, () -> {
                if (session.isActive()) {
                    ActionCbitCounters.recordOrphanedSession(definition.id());
                    session.disarm();
                }
            });
        }
        return Optional.of(session);
    }

    /** Runs a subcommand's steps for the caller, in the caller's running session of the action or else in a new one. */
    private void run(ActionDefinition definition, List<Map<String, Object>> steps, UUID caller, String args) {
        LiveRuntime runtime = new LiveRuntime(definition.id());
        ServerAccessor server = ServerAccessors.get();
        CallerLocation at = server == null ? null : server.resolveCallerLocation(caller);
        sessions.stream().filter(session -> session.actionId().equals(definition.id()) && session.participants().contains(caller))
                .findFirst().orElseGet(() -> new ActionSessionImpl(UUID.randomUUID(), definition, List.of(caller), ActionContext.EMPTY,
                        Map.of(), at == null ? null : at.worldName(), at == null ? 0 : at.x(), at == null ? 0 : at.z(), 1, null,
                        at == null ? Map.of() : Map.of(caller, at), runtime))
                .runCommand(steps, runtime.displayName(caller), args);
    }

    /** Reports each participant's position to the session every second until it ends. */
    private static void monitor(ActionSessionImpl session, ServerAccessor server) {
        AtomicReference<TaskHandle> handle = new AtomicReference<>();
        ServerAccessors.scheduler().ifPresent(scheduler -> handle.set(scheduler.runSyncTimer(() -> {
            if (!session.isActive()) {
                if (handle.get() != null) handle.get().cancel();
                return;
            }
            for (UUID participant : session.participants()) session.observe(participant, server.resolveCallerLocation(participant));
        }, 20L, 20L)));
    }

    private static String key(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * An action's command, which bare starts the action for the caller, or (with steps) one of its
     * subcommands, which runs its steps with the rest of the line as [args].
     */
    private final class ActionCommand extends TreeCommand {
        private final String name;
        private final ActionDefinition definition;
        private final List<Map<String, Object>> steps;

        private ActionCommand(TreeCommand parent, String name, ActionDefinition definition, List<Map<String, Object>> steps) {
            super(parent);
            this.name = name;
            this.definition = definition;
            this.steps = steps;
            // A parameter gives a subcommand brigadier's greedy "args" node, so the rest of the line reaches it there too.
            if (steps != null) addParameter("args", new CommandParameter(null, "[args] of the steps", (caller, value) -> true));
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public String permission() {
            return null;
        }

        @Override
        public String description() {
            return "Action " + definition.id();
        }

        @Override
        public boolean onCommand(UUID callerId, Map<String, List<String>> parameterValues, CommandsAPICommand nextCommand) {
            if (nextCommand == null) start(definition.id(), List.of(callerId), new ActionContext("command:" + name, Map.of("trigger", name)), 1, null);
            return true;
        }

        @Override
        public CompletableFuture<Boolean> onCommand(UUID callerId, Predicate<String> permissionCheckMethod, Consumer<String> messageMethod,
                                                    String[] args, int startIndex, Map<String, CommandParameter> tempParameters) {
            if (steps == null) return defaultOnCommand(callerId, permissionCheckMethod, messageMethod, args, startIndex, tempParameters);
            run(definition, steps, callerId, String.join(" ", Arrays.copyOfRange(args, startIndex, args.length)));
            return CompletableFuture.completedFuture(true);
        }
    }

    /** The live side of a session: the server, the scheduler and the CBIT counters. */
    private static final class LiveRuntime implements ActionSessionImpl.Simulation, GateTrace {
        private final String actionId;

        private LiveRuntime(String actionId) {
            this.actionId = actionId;
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public void schedule(long delayTicks, Runnable task) {
            ServerAccessors.scheduler().ifPresentOrElse(scheduler -> scheduler.runSyncDelayed(task, delayTicks),
                    () -> note("No scheduler; delayed action work was dropped."));
        }

        @Override
        public void dispatch(String command) {
            ActionCbitCounters.recordUnresolvedPlaceholders(command);
            ServerAccessors.dispatchConsoleCommand(command);
        }

        @Override
        public void note(String message) {
            ServerAccessors.log(Level.INFO, "[RTP action " + actionId + "] " + message);
        }

        @Override
        public String playerName(UUID participantId) {
            RTPServerAccessor server = RTPRuntime.serverAccessor();
            RTPPlayer player = server == null ? null : server.getPlayer(participantId);
            return player == null ? null : player.name();
        }

        private String displayName(UUID participantId) {
            String name = playerName(participantId);
            return name == null ? participantId.toString() : name;
        }

        @Override
        public GateTrace gateTrace() {
            return this;
        }

        @Override
        public void unknownAction(String name) {
            ActionCbitCounters.recordUnknownAction(name);
            note("Unknown ACTION ignored: " + name);
        }

        @Override
        public void setScore(UUID participantId, String objective, int score) {
            ServerAccessor server = ServerAccessors.get();
            if (server == null) return;
            server.ensureScoreboardObjective(objective, "dummy");
            server.setScoreboardScore(participantId, objective, score);
        }

        @Override
        public void onOutcome(Map<String, Object> gateConfig, boolean passed, String reason) {
            ActionCbitCounters.recordGateOutcome(gateConfig, actionId, passed);
            ServerAccessor server = ServerAccessors.get();
            if (passed || server == null || !(gateConfig.get("scoreboard") instanceof Map<?, ?> scoreboard)) return;
            Object objective = scoreboard.get("objective");
            if (objective != null && Optional.of(false).equals(server.hasScoreboardObjective(objective.toString().trim()))) {
                ActionCbitCounters.recordMissingObjective(objective.toString());
            }
        }

        @Override
        public boolean simulateCommand(String command) {
            ServerAccessor server = ServerAccessors.get();
            return server != null && server.executeCommandWithCapture(command, line -> { });
        }
    }
}
