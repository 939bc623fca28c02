/*
 * Runs action definitions through ActionSimulator, which replays a script of violate and die
 * events over numbered simulated players. It records gate results, notes, and the commands it
 * would dispatch without dispatching them. The tests cover a full session, a failing pre-gate, the
 * last death ending the session, delayed end steps, time-limit expiry on the simulated clock, and
 * refused input.
 */
package io.github.garmerio.rtp.common.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.garmerio.rtp.api.action.ActionDefinition;
import io.github.garmerio.rtp.api.action.ActionDefinition.LifecycleStep;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ActionSimulatorTest {

    /**
     * Builds one CONSOLE step with no gates and 0 in the last place, where the delayed-end test
     * passes 20.
     */
    private static LifecycleStep console(String command) {
        return new LifecycleStep(Map.of(), List.of(Map.of("CONSOLE", command)), 0);
    }

    private static ActionDefinition duel(List<Map<String, Object>> gates, long durationSeconds,
                                         Map<String, List<LifecycleStep>> stages) {
        // Every definition is named duel and confined for the given duration; its outside action
        // names the player, the position and the violation count.
        return new ActionDefinition("duel", null, gates, List.of(), null, new ActionDefinition.Lifecycle(stages),
                new ActionDefinition.Confinement(durationSeconds, 20,
                        List.of(Map.of("CONSOLE", "say [player] left at [x] [z] ([violations])"))));
    }

    @Test
    void violateThenDieWithThreePlayersRecordsEveryStage() {
        ActionDefinition definition = duel(List.of(Map.of("players", ">=2")), 0, Map.of(
                "onStart", List.of(console("say go [player]")),
                "onDeath", List.of(console("say [player] lost to [winner]"))));

        // With three players, violate hits sim-player-1, and die kills sim-player-1 while two
        // remain, so sim-player-2 is the named winner.
        List<String> lines = ActionSimulator.simulate(definition, 3, List.of("violate", "die")).lines();

        assertEquals(List.of(
                "SIMULATION ONLY - action=duel, players=3, script=[violate, die]",
                "Gate {players=>=2}: PASS - players 3 matches >=2",
                "Command (not dispatched): say go sim-player-1",
                "Command (not dispatched): say go sim-player-2",
                "Command (not dispatched): say go sim-player-3",
                "Command (not dispatched): say sim-player-1 left at 1001 2001 (1)",
                "Command (not dispatched): say sim-player-1 lost to sim-player-2"), lines);
    }

    @Test
    void failingPreGateStopsBeforeTheLifecycle() {
        ActionDefinition definition = duel(List.of(Map.of("players", ">3")), 0,
                Map.of("onStart", List.of(console("say go"))));

        // Three players do not satisfy >3, so the output holds only the header, the failed gate
        // and the notes.
        assertEquals(List.of(
                "SIMULATION ONLY - action=duel, players=3, script=[]",
                "Gate {players=>3}: FAIL - players 3 does not match >3",
                "Note: Action pre-execution gates failed; lifecycle simulation was not run.",
                "No commands were produced."), ActionSimulator.simulate(definition, 3, List.of()).lines());
    }

    @Test
    void lastDeathEndsTheSessionAndStageGatesOutsideStartAreNotEvaluated() {
        ActionDefinition definition = duel(List.of(), 0, Map.of(
                "onDeath", List.of(new LifecycleStep(Map.of("players", ">5"), List.of(Map.of("CONSOLE", "say [winner] wins")), 0)),
                "onEnd", List.of(console("say over"))));

        // With two players, the first death leaves one and ends the session, so the later violate
        // is ignored and noted.
        ActionSimulator.Result result = ActionSimulator.simulate(definition, 2, List.of("die", "violate"));

        // The onDeath gate players >5 would fail, yet its command runs, because gates outside the
        // start stage are not evaluated.
        assertEquals(List.of("say sim-player-2 wins", "say over"), result.commands());
        assertEquals(List.of("onDeath has gates, but that lifecycle stage has no gate context (gate not evaluated).",
                "Remaining script events were ignored after the action session disarmed."), result.notes());
    }

    @Test
    void delayedEndStepsRunWhenTheLastDeathOrTheScriptEndsTheSession() {
        ActionDefinition definition = duel(List.of(), 0, Map.of("onEnd", List.of(console("say over"),
                new LifecycleStep(Map.of(), List.of(Map.of("CONSOLE", "say later")), 20))));

        // The step with 20 in its last place still runs, after say over, whether the session ends
        // by the last death or by running out of script.
        assertEquals(List.of("say over", "say later"), ActionSimulator.simulate(definition, 2, List.of("die")).commands());
        assertEquals(List.of("say over", "say later"), ActionSimulator.simulate(definition, 2, List.of()).commands());
    }

    @Test
    void timeLimitExpiresOnTheSimulatedClock() {
        ActionDefinition definition = duel(List.of(), 30, Map.of("onExpire", List.of(
                new LifecycleStep(Map.of(), List.of(Map.of("FOR_EACH", List.of(Map.of("CONSOLE", "say [index] [player] [elapsed]")))), 0))));

        // With a 30-second duration the simulated clock reaches expiry, so [elapsed] reads 30, and
        // FOR_EACH numbers the players from 1.
        assertEquals(List.of("say 1 sim-player-1 30", "say 2 sim-player-2 30"),
                ActionSimulator.simulate(definition, 2, List.of()).commands());
    }

    @Test
    void playersOutOfRangeAndUnknownEventsAreRefused() {
        ActionDefinition definition = duel(List.of(), 0, Map.of());
        // Player counts of 0 and 17 are both refused, and so is an unknown event name such as
        // jump.
        assertThrows(IllegalArgumentException.class, () -> ActionSimulator.simulate(definition, 0, List.of()));
        assertThrows(IllegalArgumentException.class, () -> ActionSimulator.simulate(definition, 17, List.of()));
        assertThrows(IllegalArgumentException.class, () -> ActionSimulator.simulate(definition, 2, List.of("jump")));
    }
}
