/*
 * The plug-in's configuration in its data folder. Made at start: it writes each bundled default
 * file the folder lacks, then opens one parser per key enum over the file that enum names, with
 * one YAML cache per folder.
 */
package io.github.garmerio.rtp.common.configuration;

import io.github.garmerio.rtp.common.configuration.enums.BitKeys;
import io.github.garmerio.rtp.common.configuration.enums.BlocksKeys;
import io.github.garmerio.rtp.common.configuration.enums.ConfigKeys;
import io.github.garmerio.rtp.common.configuration.enums.EconomyKeys;
import io.github.garmerio.rtp.common.configuration.enums.LoggingKeys;
import io.github.garmerio.rtp.common.configuration.enums.PerformanceKeys;
import io.github.garmerio.rtp.common.configuration.enums.SafetyKeys;
import io.github.garmerio.rtp.common.configuration.yaml.YamlFileCache;
import io.github.garmerio.server.api.ServerAccessors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class Configs {
    /** The bundled default files, as classpath paths equal to their paths in the data folder. */
    static final List<String> DEFAULT_FILES = List.of(
            "config.yml", "safety.yml", "economy.yml",
            "advanced/blocks.yml", "advanced/biomes.yml", "advanced/logging.yml", "advanced/database.yml",
            "advanced/performance.yml", "advanced/metrics.yml", "advanced/ttl.yml", "advanced/bit.yml",
            "advanced/network.yml",
            "advanced/messages/commands.yml", "advanced/messages/.commands.lang.yml",
            "advanced/messages/network.yml", "advanced/messages/.network.lang.yml",
            "advanced/messages/placeholders.yml", "advanced/messages/.placeholders.lang.yml",
            "advanced/messages/player.yml", "advanced/messages/.player.lang.yml",
            "advanced/messages/system.yml", "advanced/messages/.system.lang.yml",
            "definitions/regions/default.yml", "definitions/worlds/world.yml", "definitions/effects/teleport.yml");

    public final File pluginDirectory;
    private final Map<File, YamlFileCache> caches = new ConcurrentHashMap<>();
    private final Map<Class<?>, ConfigParser<?>> parsers = new ConcurrentHashMap<>();

    public Configs(File pluginDirectory) {
        this.pluginDirectory = pluginDirectory;
        writeDefaults(pluginDirectory);
        open(ConfigKeys.class, "config.yml");
        open(SafetyKeys.class, "safety.yml");
        open(EconomyKeys.class, "economy.yml");
        open(PerformanceKeys.class, "advanced/performance.yml");
        open(BlocksKeys.class, "advanced/blocks.yml");
        open(BitKeys.class, "advanced/bit.yml");
        open(LoggingKeys.class, "advanced/logging.yml");
    }

    /** Copies each bundled default file that {@code directory} lacks; an existing file is never touched. */
    static void writeDefaults(File directory) {
        for (String path : DEFAULT_FILES) {
            File file = new File(directory, path);
            if (file.exists()) continue;
            try (InputStream in = Configs.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) continue;
                Files.createDirectories(file.getParentFile().toPath());
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                ServerAccessors.log(Level.WARNING, "[RTP] unable to write " + file + ": " + e.getMessage(), e);
            }
        }
        new File(directory, "definitions/actions").mkdirs();
    }

    private <E extends Enum<E>> void open(Class<E> keys, String path) {
        File file = new File(pluginDirectory, path);
        YamlFileCache cache = caches.computeIfAbsent(file.getParentFile(), YamlFileCache::new);
        parsers.put(keys, new ConfigParser<>(keys, file.getName(), cache));
    }

    /** The parser of the file whose keys {@code keys} names, or null for an enum no file uses. */
    @SuppressWarnings("unchecked")
    public <E extends Enum<E>> ConfigParser<E> getParser(Class<E> keys) {
        return (ConfigParser<E>) parsers.get(keys);
    }

    /** The value at {@code key} in the file its enum names, or {@code def}. */
    public Object getConfigValue(Enum<?> key, Object def) {
        ConfigParser<?> parser = parsers.get(key.getDeclaringClass());
        return parser == null ? def : parser.value(key.name(), def);
    }
}
