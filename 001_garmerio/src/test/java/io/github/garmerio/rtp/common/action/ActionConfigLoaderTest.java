/*
 * Loads action definitions from a directory into an ActionManager and checks what the loader
 * records in static state: the parsed definitions, the failures by source path, and which ids end
 * up registered. It also runs the bundled action-engine self-test and one case built to mismatch.
 */
package io.github.garmerio.rtp.common.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.rtp.common.bit.BitSeverityPolicy;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ActionConfigLoaderTest {

    @AfterEach
    void resetPolicy() {
        // BitSeverityPolicy is static, so a strict policy loaded by one test is reset before the
        // next one.
        BitSeverityPolicy.resetDefaults();
    }

    @Test
    void loadsTheParsedDefinitionsAndKeepsTheBrokenFileAsAFailure(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("duel.yml"), "lifecycle:\n  onDeath:\n    - CONSOLE: \"say [player] lost\"\n");
        Files.writeString(dir.resolve("race.yml"), "alias: sprint\nconfinement:\n  duration: 2m\n");
        // This file differs from the other two by its &shared anchor, and the test expects it as a
        // failure rather than a definition.
        Files.writeString(dir.resolve("broken.yml"), "lifecycle: &shared\n  onStart: []\n");
        ActionManager manager = new ActionManager();

        ActionConfigLoader.loadActionsDirectory(dir.toFile(), manager);

        assertEquals(List.of("duel", "race"), ActionConfigLoader.loadedDefinitions().stream()
                .map(ActionConfigLoader.LoadedDefinition::id).toList());
        // Failures are named by their path under definitions/actions, not by the temporary
        // directory.
        assertEquals(List.of("definitions/actions/broken.yml"), ActionConfigLoader.loadFailures().stream()
                .map(ActionConfigLoader.LoadFailure::source).toList());
        assertEquals(Set.of("duel", "race"), manager.getActionIds());
        // Looking up the alias SPRINT in upper case finds race, and its 2m duration becomes 120
        // seconds.
        assertEquals(120L, manager.getAction("SPRINT").orElseThrow().confinement().durationSeconds());
        // Simulating one player's death replaces [player] with sim-player-1 in the onDeath
        // command.
        assertEquals(List.of("say sim-player-1 lost"),
                ActionSimulator.simulate(manager.getAction("duel").orElseThrow(), 1, List.of("die")).commands());
    }

    @Test
    void strictActionsKeepADefinitionWithErrorsUnregistered(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("duel.yml"), "gate:\n  players: \">>3\"\n");
        // A strict policy with no overrides: the invalid gate >>3 leaves duel counted as loaded
        // but not registered.
        BitSeverityPolicy.load(true, Map.of());
        ActionManager manager = new ActionManager();

        ActionConfigLoader.loadActionsDirectory(dir.toFile(), manager);

        assertEquals(1, ActionConfigLoader.loadedDefinitions().size());
        assertTrue(manager.getActionIds().isEmpty());
    }

    @Test
    void selfTestPassesOnTheBundledCasesAndReportsAMismatch() throws IOException {
        try (var bundled = getClass().getClassLoader().getResourceAsStream("bit/action-engine-selftest.yml")) {
            assertEquals(BitHealth.HEALTHY, ActionEngineSelfTest.run(bundled, "bundled").health());
        }
        // onDeath runs say lost while the case expects say won, so the self-test must report
        // exactly one ACTION_SELFTEST_MISMATCH.
        String wrong = "cases:\n  c:\n    definition: {lifecycle: {onDeath: [{CONSOLE: say lost}]}}\n"
                + "    players: 2\n    script: [die]\n    expected: [say won]\n";
        assertEquals(List.of("ACTION_SELFTEST_MISMATCH"), ActionEngineSelfTest.run(
                new ByteArrayInputStream(wrong.getBytes(StandardCharsets.UTF_8)), "test").findings().stream()
                .map(f -> f.code()).toList());
    }
}
