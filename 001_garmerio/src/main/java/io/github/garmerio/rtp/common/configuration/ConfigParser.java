/*
 * Reads one config file through the YAML cache of its folder and answers lookups by key enum:
 * the raw value, a map, a number or a duration. The file is read when the parser is made; a file
 * that does not parse leaves the values read before (none at first) and its error is logged.
 */
package io.github.garmerio.rtp.common.configuration;

import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;
import io.github.garmerio.rtp.common.configuration.yaml.YamlFileCache;
import io.github.garmerio.rtp.common.selection.region.util.DurationParser;
import io.github.garmerio.rtp.common.selection.region.util.TemporalUnit;
import io.github.garmerio.server.api.ServerAccessors;

import java.util.Map;
import java.util.logging.Level;

public class ConfigParser<E extends Enum<E>> {
    /** Hands out the YAML cache of one folder. */
    public interface FileCacheProvider {
        YamlFileCache yamlFileCache();
    }

    private final String name;
    private final FileCacheProvider files;
    private volatile RtpYamlConfig config = RtpYamlConfig.empty(null);

    /** A parser of the file {@code name} in the folder {@code files} caches; keys are constants of {@code keys}. */
    public ConfigParser(Class<E> keys, String name, FileCacheProvider files) {
        this.name = name;
        this.files = files;
        reload();
    }

    /** Reads the file again when it changed on disk. */
    void reload() {
        YamlFileCache cache = files.yamlFileCache();
        RtpYamlConfig read = cache.connect().get(name);
        if (read != null) config = read;
        String error = cache.lastParseErrors.get(name);
        if (error != null) {
            ServerAccessors.log(Level.WARNING, "[RTP] " + name + " does not parse, "
                    + (read == null && config.isEmpty() ? "built-in defaults apply" : "the values read before stay") + ": " + error);
        }
    }

    Object value(String key, Object def) {
        Object value = config.get(key);
        return value == null ? def : value;
    }

    /** The value written at the key, or {@code def} when it is absent or null. */
    public Object getConfigValue(E key, Object def) {
        return value(key.name(), def);
    }

    /** The mapping at the key as a plain map; empty when the key holds no mapping. */
    public Map<String, Object> getMap(E key) {
        return config.get(key.name()) instanceof RtpYamlSection section ? section.getMapValues(false) : Map.of();
    }

    /** The number at the key (numeric text included), or {@code def}. */
    public Number getNumber(E key, Number def) {
        Object value = config.get(key.name());
        if (value instanceof Number number) return number;
        if (value instanceof String text) {
            try {
                return Double.parseDouble(text.strip());
            } catch (NumberFormatException notNumeric) {
                return def;
            }
        }
        return def;
    }

    /**
     * The duration at the key in {@code resultUnit}, a bare number being in {@code valueUnit} and
     * "5s", "20t" or "1m30s" carrying their own; {@code def} when absent or not a duration.
     */
    public long getDuration(E key, TemporalUnit valueUnit, TemporalUnit resultUnit, long def) {
        Object value = config.get(key.name());
        DurationParser.ParsedDuration duration = value == null ? null : DurationParser.parse(String.valueOf(value), valueUnit);
        return duration == null ? def : Math.round(duration.toMillis() / resultUnit.millis);
    }

    /** Milliseconds of a seconds setting ("30", "30s", "1m"), or {@code def} when it is not a duration. */
    public static long parseSecondsDurationMillis(Object value, long def) {
        DurationParser.ParsedDuration duration = value == null ? null : DurationParser.parse(String.valueOf(value), TemporalUnit.SECOND);
        return duration == null ? def : Math.round(duration.toMillis());
    }
}
