/*
 * Writes the bundled configuration with Configs, reads it into a ConfigSnapshot and runs
 * ConfigPbit over it with an environment that knows the world world. The bundled defaults must
 * yield no findings. A set of targeted edits must yield one finding each, in a fixed order.
 */
package io.github.garmerio.rtp.common.bit.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitHealth;
import io.github.garmerio.bit.BitReport;
import io.github.garmerio.rtp.common.configuration.Configs;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPbitTest {
    /**
     * Only a world named world is known to these checks.
     */
    private static final ConfigEnvironment ENV = new ConfigEnvironment(Set.of("world"), null, ConfigPbitTest.class.getClassLoader());

    private static void edit(Path file, String from, String to) throws Exception {
        String text = Files.readString(file);
        // Asserting that the text is present first makes a changed default fail here instead of
        // silently leaving the file unedited.
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void theBundledDefaultsAreHealthy(@TempDir Path dir) {
        new Configs(dir.toFile());
        BitReport report = ConfigPbit.run(ConfigSnapshot.read(dir), ENV);
        assertEquals(List.of(), report.findings());
        assertEquals(BitHealth.HEALTHY, report.health());
    }

    @Test
    void badValuesAreReportedWithTheirCodes(@TempDir Path dir) throws Exception {
        new Configs(dir.toFile());
        edit(dir.resolve("definitions/regions/default.yml"), "radius: 128", "radius: 4");
        edit(dir.resolve("config.yml"), "teleportDelay: 2", "teleportDelay: 2\nteleportDelai: 3");
        edit(dir.resolve("advanced/messages/player.yml"), "cooldown:", "# cooldown:");
        edit(dir.resolve("advanced/performance.yml"), "minTPS: 19", "minTPS: 25");
        Files.writeString(dir.resolve("advanced/broken.yml"), "a: [1, 2\n");

        BitReport report = ConfigPbit.run(ConfigSnapshot.read(dir), ENV);
        List<String> found = report.findings().stream().map(f -> f.code() + " " + f.source() + ":" + f.path()).toList();
        // The unparsable file is reported with an empty path, and minTPS 25 counts as out of
        // range.
        assertEquals(List.of(
                "RTP_YAML_UNPARSABLE advanced/broken.yml:",
                "RTP_DIRECTIVE_UNKNOWN_KEY config.yml:teleportDelai",
                "RTP_DIRECTIVE_OUT_OF_RANGE advanced/performance.yml:minTPS",
                "RTP_SHAPE_RADIUS_NOT_ABOVE_CENTER definitions/regions/default.yml:shape.radius",
                "RTP_MESSAGES_KEY_MISSING advanced/messages/player.yml:cooldown"), found);
        // Index 1 is the unknown teleportDelai key, and its suggestion names the existing
        // teleportDelay.
        BitFinding unknown = report.findings().get(1);
        assertEquals("did you mean 'teleportDelay'?", unknown.suggestion());
        assertEquals(BitHealth.FAILED, report.health());
    }
}
