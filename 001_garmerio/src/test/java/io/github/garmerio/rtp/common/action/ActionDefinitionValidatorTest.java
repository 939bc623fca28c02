/*
 * Feeds YAML snippets through ActionDefinitionValidator with no environment and compares finding
 * codes and paths in the order they are reported.
 */
package io.github.garmerio.rtp.common.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import java.util.List;
import org.junit.jupiter.api.Test;

class ActionDefinitionValidatorTest {

    private static List<String> findings(String yaml) {
        // Each finding becomes its code plus its path, and the paths are rooted at actions.duel.
        return ActionDefinitionValidator.validate("duel", RtpYamlConfig.parse(yaml), "definitions/actions/duel.yml",
                ActionDefinitionValidator.Environment.NONE).findings().stream()
                .map(f -> f.code() + " " + f.path()).toList();
    }

    @Test
    void badGateExpressionIsReportedWithItsActionCodeAndAGoodDefinitionPasses() {
        // The doubled > makes the players gate unparsable, and the finding is placed at the gate's
        // own key.
        assertEquals(List.of("ACTION_GATE_EXPRESSION_INVALID actions.duel.gate.players"),
                findings("gate:\n  players: \">>3\"\n"));
        // This valid example uses [winner] in onDeath and ACTION: ELIMINATE, the counterparts of
        // what the next test expects to be refused.
        assertEquals(List.of(), findings("""
                gate:
                  players: ">=2"
                trigger: {type: INTERACT_BLOCK, world: world, x: 1, y: 64, z: 2, batchInterval: 10s}
                confinement:
                  duration: 60
                  radius: 20
                  outsideActions:
                    - CONSOLE: "say [player] left ([violations])"
                lifecycle:
                  onStart:
                    - gate: {scoreboard: {objective: rtp_alive, matches: 1}}
                      run:
                        - FOR_EACH:
                            - PLAYER: "say ready [index]"
                  onDeath:
                    - CONSOLE: "say [player] lost to [winner]"
                    - ACTION: ELIMINATE
                """));
    }

    @Test
    void placeholdersStepKeysAndActionNamesAreCheckedAgainstTheEngine() {
        // The three bad steps are reported in step order, then the unknown onJoin stage: [winner]
        // is out of scope in onStart, KICK is not a known action and SAY is not a step key.
        assertEquals(List.of(
                "ACTION_PLACEHOLDER_OUT_OF_SCOPE actions.duel.lifecycle.onStart[0].CONSOLE",
                "ACTION_UNKNOWN_ACTION_NAME actions.duel.lifecycle.onStart[1].ACTION",
                "ACTION_UNKNOWN_STEP_KEY actions.duel.lifecycle.onStart[2].SAY",
                "ACTION_UNKNOWN_LIFECYCLE_STAGE actions.duel.lifecycle.onJoin"), findings("""
                lifecycle:
                  onStart:
                    - CONSOLE: "say [winner]"
                    - ACTION: KICK
                    - SAY: hi
                  onJoin: []
                """));
    }
}
