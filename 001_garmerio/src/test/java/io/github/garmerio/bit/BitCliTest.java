/*
 * Checks that the BIT command-line runner turns findings into an exit code and into text or JSON
 * lines, and that unknown config keys get close-match suggestions. runnerWith registers a single
 * component whose report holds zero findings or the one given.
 */
package io.github.garmerio.bit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class BitCliTest {

    private static BitRunner runnerWith(BitFinding finding) {
        BitRunner runner = new BitRunner();
        // The report is built from the captured finding each time the component runs; null yields
        // an empty report.
        runner.register(new BitComponent("demo", "core", BitTier.PBIT, BitSideEffect.SAFE, 1000,
                () -> BitReport.of(finding == null ? List.of() : List.of(finding))));
        return runner;
    }

    @Test
    void errorFindingRendersAndFailsTheRun() {
        BitFinding error = new BitFinding(System.Logger.Level.ERROR, "RTP_BAD", "config.yml", "radius",
                "radius \"0\" too small", "", "");
        List<String> lines = new ArrayList<>();
        // With one ERROR finding the run returns 1 and prints the health header first, then "LEVEL
        // CODE file:path - message".
        int code = BitCli.run(runnerWith(error), BitSelector.parse("tier:pbit"), Runnable::run, false, lines::add);
        assertEquals(1, code);
        assertEquals("BIT health: FAILED", lines.get(0));
        assertEquals("ERROR RTP_BAD config.yml:radius - radius \"0\" too small", lines.get(1));

        lines.clear();
        // With the JSON flag on, the whole result is one line, and quotes in the message are
        // escaped.
        BitCli.run(runnerWith(error), BitSelector.parse("tier:pbit"), Runnable::run, true, lines::add);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"message\":\"radius \\\"0\\\" too small\""), lines.get(0));
    }

    @Test
    void unknownKeyGetsTheClosestAllowedValueAsSuggestion() {
        Vocabulary keys = new Vocabulary("region key", List.of("radius", "centerRadius", "shape"));
        // "shape" is allowed, so only the two unknown keys yield findings. "raduis" is close to
        // "radius", while "zzzzzz" is close to nothing and gets an empty suggestion.
        List<BitFinding> findings = MapValidator.unknownKeys(Map.of("raduis", 5, "shape", "SQUARE", "zzzzzz", 1),
                keys, "regions/default.yml", KeyPath.root("region"), "RTP_UNKNOWN");
        assertEquals(2, findings.size());
        BitFinding typo = findings.stream().filter(f -> f.message().endsWith("raduis")).findFirst().orElseThrow();
        assertEquals("radius", typo.suggestion());
        BitFinding far = findings.stream().filter(f -> f.message().endsWith("zzzzzz")).findFirst().orElseThrow();
        assertEquals("", far.suggestion());
    }
}
