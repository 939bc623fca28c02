/*
 * One YAML mapping as the RTP reader keeps it: entries in file order, nested mappings as
 * sections, and the comment lines written above each key (the config directives live there).
 * A section is also a plain Map of its direct entries, so code that takes maps reads it as is.
 * Paths join nested keys with '.'; a key that itself holds a dot is found before the path is
 * split.
 */
package io.github.garmerio.rtp.common.configuration.yaml;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RtpYamlSection extends AbstractMap<String, Object> {
    final Map<String, Object> values = new LinkedHashMap<>();
    final Map<String, String> comments = new HashMap<>();

    private record Location(RtpYamlSection section, String key) {}

    /** The section that holds {@code path} and the key inside it. */
    private Location locate(String path) {
        RtpYamlSection section = this;
        String key = path;
        while (!section.values.containsKey(key)) {
            int dot = key.indexOf('.');
            if (dot < 0 || !(section.values.get(key.substring(0, dot)) instanceof RtpYamlSection next)) break;
            section = next;
            key = key.substring(dot + 1);
        }
        return new Location(section, key);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return values.entrySet();
    }

    @Override
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public Object get(Object path) {
        return path instanceof String text ? get(text) : null;
    }

    /** The value at a dotted path, or null. */
    public Object get(String path) {
        Location at = locate(path);
        return at.section.values.get(at.key);
    }

    /** Whether a value (null included) is written at the dotted path. */
    public boolean contains(String path) {
        Location at = locate(path);
        return at.section.values.containsKey(at.key);
    }

    /** The comment lines above the key at the path, joined by newlines, without '#'; null when none. */
    public String getComment(String path) {
        Location at = locate(path);
        return at.section.comments.get(at.key);
    }

    /** The section at the path, or null when the value there is not a mapping. */
    public RtpYamlSection getConfigurationSection(String path) {
        return get(path) instanceof RtpYamlSection section ? section : null;
    }

    /** Keys in file order; with {@code deep}, nested keys follow their parent as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** Values in file order, nested mappings as sections; with {@code deep}, nested entries follow as dotted paths. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            out.put(key, value);
            if (deep && value instanceof RtpYamlSection section) {
                section.getValues(true).forEach((child, v) -> out.put(key + "." + child, v));
            }
        });
        return out;
    }

    /** Like {@link #getValues}, with every nested section (in lists too) copied out as a plain map. */
    public Map<String, Object> getMapValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        getValues(deep).forEach((key, value) -> out.put(key, plain(value)));
        return out;
    }

    private static Object plain(Object value) {
        if (value instanceof RtpYamlSection section) return section.getMapValues(false);
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(plain(item));
            return out;
        }
        return value;
    }

    /** Writes a new section at the path (making the sections on the way) holding a copy of {@code entries}. */
    public RtpYamlSection createSection(String path, Map<?, ?> entries) {
        RtpYamlSection parent = this;
        String key = path;
        for (int dot; (dot = key.indexOf('.')) >= 0; key = key.substring(dot + 1)) {
            String head = key.substring(0, dot);
            if (!(parent.values.get(head) instanceof RtpYamlSection)) parent.values.put(head, new RtpYamlSection());
            parent = (RtpYamlSection) parent.values.get(head);
        }
        RtpYamlSection created = new RtpYamlSection();
        if (entries != null) entries.forEach((k, v) -> created.values.put(String.valueOf(k), section(v)));
        parent.values.put(key, created);
        return created;
    }

    static Object section(Object value) {
        if (value instanceof Map<?, ?> map && !(value instanceof RtpYamlSection)) {
            RtpYamlSection out = new RtpYamlSection();
            map.forEach((k, v) -> out.values.put(String.valueOf(k), section(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object item : list) out.add(section(item));
            return out;
        }
        return value;
    }

    /** Comment lines are kept per key; a later parse adds them through here. */
    void comment(String key, List<String> lines) {
        if (!lines.isEmpty()) comments.put(key, String.join("\n", lines));
    }

}
