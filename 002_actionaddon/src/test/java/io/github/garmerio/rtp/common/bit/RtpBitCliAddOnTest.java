/*
 * Runs the BIT command-line checker on a folder of two action files, with the add-on on the class
 * path, and checks only the add-on's findings.
 */
package io.github.garmerio.rtp.common.bit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.rtp.common.action.ActionServices;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The checker run with the action add-on on the class path. */
class RtpBitCliAddOnTest {
    @AfterEach
    void reset() {
        // Both are global state that a checker run can change, so resetting them keeps later tests
        // independent.
        BitSeverityPolicy.resetDefaults();
        ActionServices.setActionManager(null);
    }

    @Test
    void addOnChecksRunAndSeeTheActionsTheCheckerRegistered(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("duel.yml"), "lifecycle:\n  onDeath:\n    - CONSOLE: \"say [player] lost\"\n");
        Files.writeString(dir.resolve("race.yml"), "gate:\n  players: \">>3\"\n");
        List<String> out = new ArrayList<>();

        RtpBitCli.run(new String[] {"--config", dir.toString(), "--strict"}, out::add, line -> { });

        // Only race is reported as not registered. The replaceAll cuts each line from " -" onward,
        // keeping severity, code and location.
        assertEquals(List.of("WARNING ACTADDON_NOT_REGISTERED definitions/actions/race.yml:race"), out.stream()
                .filter(line -> line.contains("ACTADDON")).map(line -> line.replaceAll(" -.*", "")).toList());
    }
}
