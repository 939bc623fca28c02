/*
 * Checks that Configs writes the bundled defaults into an empty data folder and reads them back as
 * typed values through ConfigParser. It also checks that files an operator already placed are left
 * untouched. Values that fail to parse fall back to the caller's default, and a file the reader
 * rejects does not supply its own values.
 */
package io.github.garmerio.rtp.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.rtp.common.configuration.enums.BitKeys;
import io.github.garmerio.rtp.common.configuration.enums.BlocksKeys;
import io.github.garmerio.rtp.common.configuration.enums.ConfigKeys;
import io.github.garmerio.rtp.common.configuration.enums.EconomyKeys;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.configuration.enums.SafetyKeys;
import io.github.garmerio.rtp.common.selection.region.util.TemporalUnit;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigsTest {

    @Test
    void bundledDefaultsAreWrittenAndReadAsTypedValues(@TempDir Path dir) {
        Configs configs = new Configs(dir.toFile());
        // Each name in DEFAULT_FILES must now exist as a regular file in the data folder.
        for (String file : Configs.DEFAULT_FILES) assertTrue(Files.isRegularFile(dir.resolve(file)), file);

        // The cooldown is read as seconds and converted: 30 s gives 30,000 ms.
        assertEquals(30_000L, ConfigParser.parseSecondsDurationMillis(configs.getConfigValue(ConfigKeys.teleportCooldown, 0), 0L));
        assertEquals(Boolean.TRUE, configs.getConfigValue(SafetyKeys.anvilPrefilterEnabled, false));
        assertEquals(0.0, configs.getParser(EconomyKeys.class).getNumber(EconomyKeys.price, -1).doubleValue());
        ConfigParser<PerformanceKeys> performance = configs.getParser(PerformanceKeys.class);
        assertEquals(19.0, performance.getNumber(PerformanceKeys.minTPS, 0).doubleValue());
        // getDuration takes the unit to assume for bare numbers and the unit to return in; here
        // both are milliseconds.
        assertEquals(5L, performance.getDuration(PerformanceKeys.syncAllottedTime, TemporalUnit.MILLISECOND, TemporalUnit.MILLISECOND, -1));
        assertEquals(20L, performance.getDuration(PerformanceKeys.period, TemporalUnit.TICK, TemporalUnit.TICK, -1));
        assertTrue(((List<?>) configs.getConfigValue(BlocksKeys.unsafeBlocks, List.of())).contains("LAVA"));
        ConfigParser<BitKeys> bit = configs.getParser(BitKeys.class);
        assertEquals("pbit", bit.getConfigValue(BitKeys.startupSweep, null));
        // An overrides section with no entries reads as an empty map.
        assertEquals(Map.of(), bit.getMap(BitKeys.overrides));
    }

    @Test
    void operatorFilesAreKeptAndABrokenFileFallsBackToDefaults(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("advanced"));
        // These files are written before Configs is built, so they count as the operator's own
        // files.
        Files.writeString(dir.resolve("config.yml"), "teleportCooldown: 1m30s\n");
        Files.writeString(dir.resolve("advanced/performance.yml"), "period: 2s\nsyncAllottedTime: fast\n");
        // The anchor &flag is YAML this reader does not accept, so this file's false is not the
        // value read below.
        Files.writeString(dir.resolve("safety.yml"), "anvilPrefilterEnabled: &flag false\n");
        Configs configs = new Configs(dir.toFile());

        // The operator's config.yml is left byte for byte as written.
        assertEquals("teleportCooldown: 1m30s\n", Files.readString(dir.resolve("config.yml")));
        // "1m30s" is 60 + 30 = 90 s, which is 90,000 ms.
        assertEquals(90_000L, ConfigParser.parseSecondsDurationMillis(configs.getConfigValue(ConfigKeys.teleportCooldown, 0), 0L));
        ConfigParser<PerformanceKeys> performance = configs.getParser(PerformanceKeys.class);
        // "2s" at 20 ticks per second is 40 ticks.
        assertEquals(40L, performance.getDuration(PerformanceKeys.period, TemporalUnit.TICK, TemporalUnit.TICK, -1));
        // "fast" does not parse as a duration, so the caller's fallback of 7 is returned.
        assertEquals(7L, performance.getDuration(PerformanceKeys.syncAllottedTime, TemporalUnit.MILLISECOND, TemporalUnit.MILLISECOND, 7));
        assertEquals(Boolean.TRUE, configs.getConfigValue(SafetyKeys.anvilPrefilterEnabled, true));
        assertEquals(-1L, ConfigParser.parseSecondsDurationMillis("soon", -1L));
    }
}
