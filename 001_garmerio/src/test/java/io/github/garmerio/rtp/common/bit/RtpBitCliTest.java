/*
 * Drives RtpBitCli.run with collected output and error lines and checks its exit codes. It returns
 * 1 when the checked configuration has errors, 0 for a successful simulation, and 2 for usage
 * mistakes, an unknown action or an unreadable bit.yml. The defaults helper first writes the
 * bundled configuration into the temporary directory.
 */
package io.github.garmerio.rtp.common.bit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.common.configuration.Configs;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RtpBitCliTest {
    private final List<String> out = new ArrayList<>();
    private final List<String> err = new ArrayList<>();

    @TempDir
    Path dir;

    @AfterEach
    void resetPolicy() {
        BitSeverityPolicy.resetDefaults();
    }

    /**
     * Both collectors are cleared first, so after each call they hold only that run's lines.
     */
    private int run(String... args) {
        out.clear();
        err.clear();
        return RtpBitCli.run(args, out::add, err::add);
    }

    private String defaults() {
        // Constructing Configs on the directory writes the bundled default files that the tests
        // then edit.
        new Configs(dir.toFile());
        return dir.toString();
    }

    @Test
    void brokenYamlAndBadRadiusAreErrorsOfTheGivenDirectory() throws IOException {
        defaults();
        // The unclosed flow list makes safety.yml unparsable.
        Files.writeString(dir.resolve("safety.yml"), "unsafeBlocks: [lava\n");
        Path region = dir.resolve("definitions/regions/default.yml");
        Files.writeString(region, Files.readString(region).replace("radius: 128", "radius: -5"));

        assertEquals(1, run("--config", dir.toString()));
        // The health line comes first, before the individual findings.
        assertEquals("BIT health: FAILED", out.get(0));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("ERROR RTP_YAML_UNPARSABLE safety.yml:")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith(
                "ERROR RTP_SHAPE_RADIUS_NOT_ABOVE_CENTER definitions/regions/default.yml:shape.radius")), out.toString());
    }

    @Test
    void anOverrideInBitYmlRaisesAFinding() throws IOException {
        defaults();
        // The override raises RTP_DIRECTIVE_UNKNOWN_KEY to ERROR, so one extra key in economy.yml
        // is enough for exit code 1.
        Files.writeString(dir.resolve("advanced/bit.yml"), "overrides:\n  RTP_DIRECTIVE_UNKNOWN_KEY: ERROR\n");
        Files.writeString(dir.resolve("economy.yml"), Files.readString(dir.resolve("economy.yml")) + "\nnoSuchKey: 1\n");

        assertEquals(1, run("--config", dir.toString()));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("ERROR RTP_DIRECTIVE_UNKNOWN_KEY economy.yml:noSuchKey")),
                out.toString());
    }

    @Test
    void simulatesANamedActionAndRejectsAnUnknownOne() throws IOException {
        // No defaults are written here; the action files sit at the top of the config directory
        // and are still found by name through --action.
        Files.writeString(dir.resolve("duel.yml"), "lifecycle:\n  onStart:\n    - CONSOLE: \"say go [player]\"\n"
                + "  onDeath:\n    - CONSOLE: \"say [player] lost\"\n");
        Files.writeString(dir.resolve("race.yml"), "alias: sprint\n");

        assertEquals(0, run("--config", dir.toString(), "--action", "duel", "--players", "3", "--script", "violate,die"));
        // Only the Command lines are compared: three onStart lines and one onDeath line for
        // sim-player-1, with none added by violate.
        assertEquals(List.of("Command (not dispatched): say go sim-player-1", "Command (not dispatched): say go sim-player-2",
                "Command (not dispatched): say go sim-player-3", "Command (not dispatched): say sim-player-1 lost"),
                out.stream().filter(l -> l.startsWith("Command")).toList());

        assertEquals(2, run("--config", dir.toString(), "--action", "nope"));
        assertEquals(List.of("Unknown action definition: nope"), err);
    }

    @Test
    void usageErrorsAndAnUnreadableBitYmlExitWithTwo() throws IOException {
        assertEquals(2, run("--json"));
        assertEquals(2, run("--config", dir.toString(), "--action", "duel", "--players", "0"));
        assertEquals(2, run("--config", dir.toString(), "--script", "die"));
        // The last run cleared err, so these lines come from the --script run alone, and its
        // second line must be the usage text.
        assertTrue(err.get(1).startsWith("Usage: RtpBitCli --config <directory>"), err.toString());
        assertTrue(out.isEmpty());

        Files.createDirectories(dir.resolve("advanced"));
        Files.writeString(dir.resolve("advanced/bit.yml"), "overrides: [x\n");
        assertEquals(2, run("--config", dir.toString()));
        // The unclosed list under overrides makes bit.yml unreadable, which exits with 2 rather
        // than being reported as a finding.
        assertTrue(err.get(0).startsWith("Unable to read BIT configuration"), err.toString());
    }
}
