/* Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile (host API for building and running the plug-in without a server). */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml, read with snakeyaml (which the server ships). */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;
    private final String name, main, version;
    private List<Permission> permissions;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "plugin.yml is not valid YAML");
        }
        if (!(loaded instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
        map = m;
        name = str("name");
        main = str("main");
        if (name == null || !name.matches("[A-Za-z0-9 _.-]+")) throw new InvalidDescriptionException("name '" + name + "' is invalid");
        // A main class inside the org.bukkit package is not rejected here, unlike Bukkit.
        if (main == null) throw new InvalidDescriptionException("main is not defined");
        // A missing version becomes the text null here; Bukkit throws InvalidDescriptionException.
        version = String.valueOf(map.get("version"));
    }

    public PluginDescriptionFile(String name, String version, String main) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("version", version);
        m.put("main", main);
        this.map = m;
        this.name = name;
        this.main = main;
        this.version = version;
    }

    private String str(String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * A single value is wrapped as a one-element list here; Bukkit rejects a non-list value with
     * InvalidDescriptionException.
     */
    private List<String> list(String key) {
        Object v = map.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        else if (v != null) out.add(v.toString());
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    public String getPrefix() { return str("prefix"); }
    public List<String> getAuthors() {
        List<String> a = list("authors");
        if (map.get("author") != null) a.add(0, str("author"));
        return a;
    }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }
    /** Paper/Folia: "folia-supported: true". */
    public boolean isFoliaSupported() { return Boolean.parseBoolean(String.valueOf(map.get("folia-supported"))); }

    /** Command name → its plugin.yml properties (description, usage, permission, permission-message, aliases). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> out.put(String.valueOf(k),
                    v instanceof Map<?, ?> props ? (Map<String, Object>) props : new LinkedHashMap<>()));
        }
        return out;
    }

    public PermissionDefault getPermissionDefault() {
        Object d = map.get("default-permission");
        PermissionDefault pd = d == null ? null : PermissionDefault.getByName(d.toString());
        return pd != null ? pd : Permission.DEFAULT_PERMISSION;
    }

    public synchronized List<Permission> getPermissions() {
        if (permissions == null) {
            permissions = new ArrayList<>();
            if (map.get("permissions") instanceof Map<?, ?> perms) {
                perms.forEach((k, v) -> {
                    Map<?, ?> props = v instanceof Map<?, ?> p ? p : Map.of();
                    Object d = props.get("default");
                    // An unknown default falls back to the plugin default here; Bukkit logs such a
                    // permission as invalid and skips it.
                    PermissionDefault pd = d == null ? getPermissionDefault() : PermissionDefault.getByName(d.toString());
                    Map<String, Boolean> children = new LinkedHashMap<>();
                    Object c = props.get("children");
                    if (c instanceof Map<?, ?> cm) cm.forEach((ck, cv) -> children.put(String.valueOf(ck), Boolean.parseBoolean(String.valueOf(cv))));
                    else if (c instanceof List<?> cl) cl.forEach(o -> children.put(String.valueOf(o), true));
                    Object desc = props.get("description");
                    permissions.add(new Permission(String.valueOf(k), desc == null ? null : desc.toString(),
                            pd != null ? pd : getPermissionDefault(), children));
                });
            }
        }
        // The list returned is the cached, modifiable one; Bukkit returns an immutable list.
        return permissions;
    }
}
