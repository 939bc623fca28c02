/*
 * Runs an action definition as a dry run and returns a report of what would have happened, without
 * dispatching anything. simulate validates the inputs, builds fixed participants and checks the
 * pre-execution gates. Only if those gates pass does it start the session, replay the scripted
 * events in order and then drain any delayed work on a simulated clock. One SimulationState object
 * is handed to both the session and GateEvaluator, and it collects every recorded command, gate
 * outcome and note. The final Result copies those collections.
 */
package io.github.garmerio.rtp.common.action;

import io.github.garmerio.bit.RecordingDispatcher;
import io.github.garmerio.bit.SimulatedClock;
import io.github.garmerio.rtp.api.action.ActionContext;
import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.action.ActionGateContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Deterministic dry-run lifecycle simulator that only records commands instead of dispatching them. */
public final class ActionSimulator {
    /**
     * Upper bound for the players argument, enforced before any state is built.
     */
    private static final int MAX_PLAYERS = 16;
    /**
     * Caps how many scheduled tasks one drain may run, so tasks that keep scheduling more work
     * still end the simulation.
     */
    private static final int MAX_SCHEDULED_TASKS = 1_000;
    /**
     * A fixed session id, together with the name-based participant ids, makes repeated runs with
     * the same inputs produce identical output.
     */
    private static final UUID SESSION_ID = new UUID(0L, 0L);
    /**
     * Events are compared after trim and lowercase, so " Die " is accepted as "die".
     */
    private static final Set<String> SCRIPT_EVENTS = Set.of("violate", "die", "expire");

    private ActionSimulator() {}

    /**
     * Simulates an action definition against a script of lifecycle events, using a simulated clock
     * and a recording dispatcher.
     */
    public static Result simulate(ActionDefinition definition, int players, List<String> script) {
        if (definition == null) {
            throw new IllegalArgumentException("Action definition is required.");
        }
        if (players < 1 || players > MAX_PLAYERS) {
            throw new IllegalArgumentException("players must be between 1 and " + MAX_PLAYERS + ".");
        }
        // A null script is treated as empty. The copy means later changes to the caller's list
        // cannot affect the run.
        List<String> events = script == null ? List.of() : List.copyOf(script);
        // The whole script is validated before the simulation begins, so an unsupported event
        // fails the call without producing any partial output.
        for (String event : events) {
            if (event == null || !SCRIPT_EVENTS.contains(event.trim().toLowerCase())) {
                throw new IllegalArgumentException("Unsupported simulation event: " + event);
            }
        }

        SimulationState state = new SimulationState(players);
        // The script has no cancel event, so onCancel is never run; this call only adds a note
        // when its steps carry gates.
        state.recordUngatedLifecycle("onCancel", definition.lifecycle().onCancel());
        List<UUID> participantIds = state.participants();
        ActionSessionImpl session = new ActionSessionImpl(SESSION_ID, definition, participantIds,
                ActionContext.EMPTY, Map.of(), "simulation", 0, 0, null, ignored -> {}, Map.of(), state);

        UUID firstParticipant = participantIds.get(0);
        // The pre-gate context is built for the first participant at elapsed time zero, using the
        // confinement duration and the player count.
        ActionGateContext preGateContext = new ActionGateContext(SESSION_ID, definition.id(), firstParticipant,
                0L, definition.confinement().durationSeconds(), 0, true, 0.0, null, null, null, null, null,
                null, players, ActionContext.EMPTY);
        // Every player token resolves to the first participant, because gates are evaluated once
        // on that participant's behalf.
        Map<String, Object> preGateTokens = new HashMap<>();
        preGateTokens.put("player", firstParticipant);
        preGateTokens.put("player_1", firstParticipant);
        preGateTokens.put("player_uuid_1", firstParticipant);
        // A failed gate returns before triggerStart, so no start or lifecycle commands are
        // recorded. The Result then holds the gate outcomes and a note explaining why.
        if (!GateEvaluator.evaluateAll(definition.gates(), preGateContext, Map.of(), preGateTokens, state)) {
            state.notes.add("Action pre-execution gates failed; lifecycle simulation was not run.");
            return new Result(definition.id(), players, events, state.dispatcher.commands(),
                    state.gateOutcomes, state.notes);
        }
        session.triggerStart();

        for (String event : events) {
            // An earlier event can leave the session inactive. Any remaining events are then
            // skipped, and a single note records that.
            if (!session.isActive()) {
                state.notes.add("Remaining script events were ignored after the action session disarmed.");
                break;
            }
            switch (event.trim().toLowerCase()) {
                case "violate" -> {
                    // Each violation uses the next count and coordinates derived from it. For
                    // example, the first "violate" passes count 1 with 1001, 64, 2001, and the
                    // second passes 2 with 1002, 64, 2002.
                    int nextViolation = session.getViolations(participantIds.get(0)) + 1;
                    session.triggerBoundaryViolation(participantIds.get(0), "simulation",
                            1_000 + nextViolation, 64, 2_000 + nextViolation, nextViolation);
                }
                case "die" -> {
                    state.recordUngatedLifecycle("onDeath", definition.lifecycle().onDeath());
                    // With a single player there is no winner (null); otherwise the second
                    // participant wins against the first.
                    UUID winner = participantIds.size() > 1 ? participantIds.get(1) : null;
                    session.triggerDeath(participantIds.get(0), winner);
                }
                case "expire" -> {
                    state.recordUngatedLifecycle("onExpire", definition.lifecycle().onExpire());
                    session.triggerExpire();
                }
                default -> throw new IllegalArgumentException("Unsupported simulation event: " + event);
            }
        }

        // Delayed tasks run only after every scripted event has been handled, with the clock
        // jumped forward to each task's deadline.
        state.drainScheduledTasks();
        // If the session is still active after the script, disarming it ends the run in an
        // inactive state, and the delayed steps of its end run as well.
        if (session.isActive()) {
            session.disarm();
            state.drainScheduledTasks();
        }
        return new Result(definition.id(), players, events, state.dispatcher.commands(), state.gateOutcomes,
                state.notes);
    }

    public record GateOutcome(String gate, boolean passed, String reason) {}

    public record Result(String actionId, int players, List<String> script, List<String> commands,
                         List<GateOutcome> gateOutcomes, List<String> notes) {
        /**
         * The defensive copies make Result immutable. List.copyOf also rejects null elements, so a
         * null command or note fails construction.
         */
        public Result {
            script = List.copyOf(script);
            commands = List.copyOf(commands);
            gateOutcomes = List.copyOf(gateOutcomes);
            notes = List.copyOf(notes);
        }

        /**
         * Output lines come in this order: header, gates, commands, notes, then placeholder lines
         * when there were no gates or no commands.
         */
        public List<String> lines() {
            List<String> output = new ArrayList<>();
            output.add("SIMULATION ONLY - action=" + actionId + ", players=" + players + ", script=" + script);
            for (GateOutcome outcome : gateOutcomes) {
                output.add("Gate " + outcome.gate() + ": " + (outcome.passed() ? "PASS" : "FAIL")
                        + " - " + outcome.reason());
            }
            for (String command : commands) {
                output.add("Command (not dispatched): " + command);
            }
            for (String note : notes) {
                output.add("Note: " + note);
            }
            if (gateOutcomes.isEmpty()) {
                output.add("No lifecycle gates were evaluated.");
            }
            if (commands.isEmpty()) {
                output.add("No commands were produced.");
            }
            return List.copyOf(output);
        }
    }

    /**
     * The sequence number breaks ties, so tasks with equal deadlines run in the order they were
     * scheduled.
     */
    private record ScheduledTask(long deadlineNanos, long sequence, Runnable task) {}

    /**
     * Serves as both the session's simulation hooks and the gate trace, so every side effect lands
     * in one place.
     */
    private static final class SimulationState implements ActionSessionImpl.Simulation, GateTrace {
        private final SimulatedClock clock = new SimulatedClock();
        private final RecordingDispatcher dispatcher = new RecordingDispatcher();
        private final PriorityQueue<ScheduledTask> scheduled =
                new PriorityQueue<>(Comparator.comparingLong(ScheduledTask::deadlineNanos)
                        .thenComparingLong(ScheduledTask::sequence));
        private final Map<UUID, String> names = new HashMap<>();
        private final List<GateOutcome> gateOutcomes = new ArrayList<>();
        private final List<String> notes = new ArrayList<>();
        private final List<UUID> participantIds;
        private long taskSequence;

        private SimulationState(int players) {
            List<UUID> ids = new ArrayList<>(players);
            for (int i = 1; i <= players; i++) {
                // Ids are derived by name from the player index, so player 1 always gets the same
                // UUID and the name "sim-player-1".
                UUID id = UUID.nameUUIDFromBytes(("rtp-action-simulation-player-" + i)
                        .getBytes(StandardCharsets.UTF_8));
                ids.add(id);
                names.put(id, "sim-player-" + i);
            }
            participantIds = List.copyOf(ids);
        }

        private List<UUID> participants() { return participantIds; }

        @Override
        public long currentTimeMillis() {
            // Reports simulated time rather than wall time, so timestamps move only when
            // drainScheduledTasks advances the clock.
            return TimeUnit.NANOSECONDS.toMillis(clock.nanoTime());
        }

        @Override
        public void schedule(long delayTicks, Runnable task) {
            if (task == null) {
                throw new NullPointerException("task must not be null");
            }
            // Delays are at least one tick, and each tick is 50 ms. For example, 20 ticks become
            // 1000 ms, which is 1,000,000,000 ns. Very large values saturate instead of
            // overflowing.
            long ticks = Math.max(1L, delayTicks);
            long delayMillis = ticks > Long.MAX_VALUE / 50L ? Long.MAX_VALUE : ticks * 50L;
            long delayNanos = TimeUnit.MILLISECONDS.toNanos(delayMillis);
            long now = clock.nanoTime();
            // Saturates at Long.MAX_VALUE when adding the delay to the current time would
            // overflow.
            long deadline = delayNanos > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delayNanos;
            scheduled.add(new ScheduledTask(deadline, taskSequence++, task));
        }

        @Override
        public void dispatch(String command) { dispatcher.dispatch(command); }

        @Override
        public void note(String message) { notes.add(message); }

        @Override
        public String playerName(UUID participantId) { return names.get(participantId); }

        @Override
        public GateTrace gateTrace() { return this; }

        @Override
        public void onOutcome(Map<String, Object> gateConfig, boolean passed, String reason) {
            // The gate is labelled by the string form of its config map, so a null config is shown
            // as "null".
            gateOutcomes.add(new GateOutcome(String.valueOf(gateConfig), passed, reason));
        }

        @Override
        public boolean simulateCommand(String command) {
            dispatcher.dispatch(command);
            return true;
        }

        private void recordUngatedLifecycle(String stage, List<ActionDefinition.LifecycleStep> steps) {
            // The note is added only when at least one non-null step has a non-empty gate config.
            // Those gates are never evaluated.
            if (steps != null && steps.stream().anyMatch(step ->
                    step != null && step.gateConfig() != null && !step.gateConfig().isEmpty())) {
                notes.add(stage + " has gates, but that lifecycle stage has no gate context (gate not evaluated).");
            }
        }

        private void drainScheduledTasks() {
            // Tasks are taken earliest deadline first. The clock only moves forward, so a task
            // already past due runs without changing time.
            for (int processed = 0; !scheduled.isEmpty() && processed < MAX_SCHEDULED_TASKS; processed++) {
                ScheduledTask next = scheduled.remove();
                long now = clock.nanoTime();
                if (next.deadlineNanos() > now) {
                    clock.advanceNanos(next.deadlineNanos() - now);
                }
                next.task().run();
            }
            // Tasks left over after hitting the cap are never run; their only trace is this note.
            if (!scheduled.isEmpty()) {
                notes.add("Scheduled lifecycle work exceeded the simulation limit of "
                        + MAX_SCHEDULED_TASKS + " tasks.");
            }
        }
    }
}
