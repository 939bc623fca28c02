/*
 * Collects config text from a directory tree or an in-memory map, parses every .yml file once, and
 * serves the results as sorted, read-only maps keyed by forward-slash relative paths. read, of and
 * withOverlay each gather raw texts, read failures and the set of present paths, then hand them to
 * build. build separates ordinary configs from lang maps, parses both, and attaches to each config
 * Document the inverted lang map that langMapFor picks. Errors never escape: read failures, walk
 * failures and parse errors all end up in unparsable, with a message key added when the parser
 * supplies one. Every lookup runs its path through normalise first, so callers may pass
 * backslashes or a leading ./ or /.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * An immutable snapshot of the on-disk config tree, read once and shared by the config checks.
 *
 * <p>The snapshot holds raw text keyed by forward-slash relative paths, the parsed documents, and the
 * files that could not be read or parsed. It can be built from a directory ({@link #read(Path)}) or from
 * an {@link #of(Map) in-memory} map. Accessors return unmodifiable views. Files that cannot be read or
 * parsed are recorded in {@link #unparsable()} rather than thrown.
 */
public final class ConfigSnapshot {
    /** Maximum depth of the directory walk below the root. */
    private static final int MAX_DEPTH = 4;

    /** Directory names skipped anywhere in the tree; their contents are not read as config. */
    private static final Set<String> SKIPPED_DIRECTORIES = Set.of(
        "lang",
        "logs",
        "reports",
        "backups",
        "database",
        "cache",
        "docs",
        "libraries");

    /** Backup/rotation suffixes that would make a name like "ledger.yml.old1" look yml-shaped. */
    private static final Pattern ROTATED_BACKUP = Pattern.compile("\\.(?:old\\d*+|bak.*+|tmp)$");

    /**
     * Null for snapshots built by of; withOverlay carries the existing value over.
     */
    private final Path root;
    /**
     * Every text that was read or supplied, including lang maps and, when they come from of or an
     * overlay, non-yml entries; a null text given to of is kept as null.
     */
    private final Map<String, String> texts;
    /**
     * Holds read and walk failures only; build seeds unparsable from these, so the same entries
     * appear there too. A walk failure is stored under the empty path.
     */
    private final Map<String, String> readFailures;
    /**
     * Holds only ordinary configs that parsed; lang maps and failed files never appear here.
     */
    private final Map<String, Document> documents;
    private final Map<String, String> unparsable;
    /**
     * A subset of unparsable's paths, limited to failures thrown as RtpYamlParseException.
     */
    private final Map<String, String> unparsableKeys;
    /**
     * Paths of every non-skipped regular file seen, yml or not, plus every path given to of or to
     * an overlay.
     */
    private final Set<String> presentFiles;

    private ConfigSnapshot(
        Path root,
        Map<String, String> texts,
        Map<String, String> readFailures,
        Map<String, Document> documents,
        Map<String, String> unparsable,
        Map<String, String> unparsableKeys,
        Set<String> presentFiles) {
        this.root = root;
        // Each map is copied into a TreeMap so that iteration follows path order and later changes
        // to the caller's maps do not show through.
        this.texts = Collections.unmodifiableMap(new TreeMap<>(texts));
        this.readFailures = Collections.unmodifiableMap(new TreeMap<>(readFailures));
        this.documents = Collections.unmodifiableMap(new TreeMap<>(documents));
        this.unparsable = Collections.unmodifiableMap(new TreeMap<>(unparsable));
        this.unparsableKeys = Collections.unmodifiableMap(new TreeMap<>(unparsableKeys));
        this.presentFiles = Collections.unmodifiableSet(new TreeSet<>(presentFiles));
    }

    /**
     * Reads {@code root} and up to {@link #MAX_DEPTH} levels beneath it. A non-directory or
     * {@code null} root yields an empty snapshot. Files inside {@link #SKIPPED_DIRECTORIES} are ignored.
     *
     * @param root the config directory or {@code null}
     * @return the immutable snapshot
     */
    public static ConfigSnapshot read(Path root) {
        Map<String, String> texts = new TreeMap<>();
        Map<String, String> unreadable = new TreeMap<>();
        Set<String> present = new TreeSet<>();
        // A null, missing or non-directory root skips the walk, so build gets empty collections;
        // the snapshot is empty but still reports the given root.
        if (root != null && Files.isDirectory(root)) {
            // The base is made absolute and normalised so that relative() can relativize every
            // visited file against the same path.
            Path base = root.toAbsolutePath().normalize();
            // Depth counts from base: with MAX_DEPTH 4, a file at a/b/c/d.yml (depth 4) is
            // visited, but a file one level deeper is not. Try-with-resources closes the stream
            // and releases its directory handles.
            try (Stream<Path> walk = Files.walk(base, MAX_DEPTH)) {
                walk.filter(file -> Files.isRegularFile(file))
                    .filter(file -> !inSkippedDirectory(base, file))
                    .forEach(file -> {
                        String rel = relative(base, file);
                        // Existence is recorded for every non-skipped file; only yml files are read.
                        present.add(rel);
                        if (!isYaml(rel)) {
                            return;
                        }
                        try {
                            // Files are decoded as UTF-8, and a malformed file makes readString
                            // throw, so it is recorded as unreadable. Its path was already added
                            // to present, so exists() stays true for it.
                            texts.put(rel, Files.readString(file, StandardCharsets.UTF_8));
                        } catch (IOException | RuntimeException ex) {
                            unreadable.put(rel, "unreadable: " + ex.getMessage());
                        }
                    });
            } catch (IOException | RuntimeException e) {
                // Errors raised while walking, including unchecked ones from the stream, go under
                // the empty path; files read before the failure are kept.
                unreadable.put("", "directory walk failed: " + e.getMessage());
            }
        }
        return build(root, texts, unreadable, present);
    }

    /**
     * Builds a detached in-memory snapshot. The root is {@code null}; relative-path keys are
     * normalised with {@link #normalise(String)}.
     *
     * @param files relative path to raw text
     * @return the immutable snapshot
     */
    public static ConfigSnapshot of(Map<String, String> files) {
        Map<String, String> copy = new TreeMap<>();
        if (files != null) {
            // Keys that normalise to the same path collapse into one entry, and the value iterated
            // last wins.
            files.forEach((path, text) -> copy.put(normalise(path), text));
        }
        // Every supplied path counts as present, including non-yml ones, and there are no read
        // failures to report.
        return build(null, copy, Map.of(), copy.keySet());
    }

    /**
     * Returns a new snapshot with {@code overlay} (relative path to text) merged over this one. A
     * {@code null}/empty overlay returns {@code this}.
     */
    public ConfigSnapshot withOverlay(Map<String, String> overlay) {
        if (overlay == null || overlay.isEmpty()) {
            return this;
        }
        // Starts from the current texts, so files read from disk remain and overlay entries
        // replace or add to them; build then reparses everything.
        Map<String, String> merged = new TreeMap<>(texts);
        Map<String, String> failures = new TreeMap<>(readFailures);
        Set<String> present = new TreeSet<>(presentFiles);
        overlay.forEach((path, text) -> {
            String rel = normalise(path);
            // A null overlay text becomes empty text, so text() reports the file as present rather
            // than absent.
            merged.put(rel, text == null ? "" : text);
            // Dropping the old read failure stops an overlaid file from also being reported as
            // unreadable.
            failures.remove(rel);
            present.add(rel);
        });
        return build(root, merged, failures, present);
    }

    /** Raw text of the file at {@code relativePath} (forward-slash), if it was read. */
    public Optional<String> text(String relativePath) {
        // Empty both for paths that were never read and for of entries whose text was null.
        return Optional.ofNullable(texts.get(normalise(relativePath)));
    }

    /** The snapshot build core: texts to parsed documents plus entries for anything that cannot be parsed. */
    private static ConfigSnapshot build(
        Path root,
        Map<String, String> texts,
        Map<String, String> readFailures,
        Set<String> presentFiles) {
        // Read failures are copied in first, so unparsable reports unreadable files and unparsable
        // files together.
        Map<String, String> unparsable = new TreeMap<>(readFailures);
        Map<String, String> unparsableKeys = new TreeMap<>();
        Map<String, RtpYamlConfig> parsed = new TreeMap<>();
        Map<String, String> langTexts = new TreeMap<>();
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            String path = entry.getKey();
            // Non-yml texts can arrive through of or an overlay; they stay in texts but are never
            // parsed.
            if (!isYaml(path)) {
                continue;
            }
            if (isLangMap(path)) {
                // Lang maps are parsed after all configs, so their order relative to configs does not matter.
                langTexts.put(path, entry.getValue());
                continue;
            }
            try {
                // A null text is parsed as empty text.
                parsed.put(path, RtpYamlConfig.parse(entry.getValue() == null ? "" : entry.getValue()));
            } catch (RuntimeException e) {
                // An exception without a message is reported by its simple class name, so the
                // reason is never null.
                unparsable.put(path, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                if (e instanceof RtpYamlParseException parseException) {
                    unparsableKeys.put(path, parseException.messageKey());
                }
            }
        }
        Map<String, Map<String, String>> langMaps = new TreeMap<>();
        for (Map.Entry<String, String> entry : langTexts.entrySet()) {
            try {
                // key = canonical dotted key, value = translated text; inverted to localized -> canonical.
                Map<String, String> reverse = new LinkedHashMap<>();
                // getValues(true) yields nested keys in dotted form. For example, a lang entry
                // messages.prefix whose value is a localized key becomes the pair (localized key,
                // messages.prefix). If two canonical keys share the same localized text, only the
                // later one is kept.
                RtpYamlConfig.parse(entry.getValue() == null ? "" : entry.getValue())
                    .getValues(true)
                    .forEach(
                        (canonical, localized) -> {
                            // Null translations are dropped, and other values are turned into
                            // strings with String.valueOf.
                            if (localized != null) {
                                reverse.put(String.valueOf(localized), canonical);
                            }
                        });
                langMaps.put(entry.getKey(), reverse);
            } catch (RuntimeException e) {
                // A broken lang map is reported like a broken config; a config that would have
                // used it falls back to the parent-directory map or to no map.
                unparsable.put(entry.getKey(), e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
                if (e instanceof RtpYamlParseException parseException) {
                    unparsableKeys.put(entry.getKey(), parseException.messageKey());
                }
            }
        }
        Map<String, Document> documents = new TreeMap<>();
        // All lang maps are built before this line, so every config can look up its map regardless
        // of path order.
        parsed.forEach((path, yaml) -> documents.put(path, new Document(path, yaml, langMapFor(path, langMaps))));
        return new ConfigSnapshot(root, texts, readFailures, documents, unparsable, unparsableKeys, presentFiles);
    }

    /** The config's own lang map ({@code .<stem>.lang.yml}), else the map in the parent directory named
     *  after this file's directory, else an empty map. */
    private static Map<String, String> langMapFor(String path, Map<String, Map<String, String>> langMaps) {
        // For advanced/blocks.yml, dir is advanced/ and stem is blocks, so the own map is
        // advanced/.blocks.lang.yml. Failing that, trimmed is advanced, parent is empty and leaf
        // is advanced, so the shared map is .advanced.lang.yml.
        int slash = path.lastIndexOf('/');
        String dir = slash < 0 ? "" : path.substring(0, slash + 1);
        String name = path.substring(slash + 1);
        String stem = name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        Map<String, String> own = langMaps.get(dir + "." + stem + ".lang.yml");
        if (own != null) {
            return own;
        }
        // Root-level files have no directory to borrow a map from, so config.yml can only get
        // .config.lang.yml.
        if (!dir.isEmpty()) {
            String trimmed = dir.substring(0, dir.length() - 1);
            int parentSlash = trimmed.lastIndexOf('/');
            String parent = parentSlash < 0 ? "" : trimmed.substring(0, parentSlash + 1);
            String leaf = trimmed.substring(parentSlash + 1);
            Map<String, String> shared = langMaps.get(parent + "." + leaf + ".lang.yml");
            if (shared != null) {
                return shared;
            }
        }
        return Map.of();
    }

    /** The config root, or empty for a detached/in-memory snapshot. */
    public Optional<Path> root() {
        return Optional.ofNullable(root);
    }

    /** All parsed documents keyed by relative path (unmodifiable). */
    public Map<String, Document> documents() {
        return documents;
    }

    /** The parsed document at {@code relativePath} (forward-slash), if it parsed cleanly. */
    public Optional<Document> document(String relativePath) {
        return Optional.ofNullable(documents.get(normalise(relativePath)));
    }

    /**
     * The parsed documents that live directly in {@code directory} (a forward-slash relative directory,
     * {@code ""} for the root) — unmodifiable, ordered by path.
     */
    public Map<String, Document> documentsIn(String directory) {
        // Normalising and adding a trailing slash makes advanced and advanced/ equivalent; an
        // empty prefix selects root-level documents only.
        String prefix = normalise(directory);
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        Map<String, Document> out = new TreeMap<>();
        for (Map.Entry<String, Document> entry : documents.entrySet()) {
            String path = entry.getKey();
            // Requiring no further slash after the prefix keeps nested documents out: with prefix
            // advanced/, advanced/blocks.yml is kept and advanced/x/y.yml is not.
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                out.put(path, entry.getValue());
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /** Files that could not be read or parsed (relative path to reason). */
    public Map<String, String> unparsable() {
        return unparsable;
    }

    /**
     * The {@link #unparsable()} paths whose parse failure carries a message key. Path to message key.
     */
    public Map<String, String> unparsableKeys() {
        return unparsableKeys;
    }

    /** True when a file exists at the path, whether or not it parsed. */
    public boolean exists(String relativePath) {
        return presentFiles.contains(normalise(relativePath));
    }

    /** Every relative path that exists (parsed, unparsable, or unread). */
    public Set<String> files() {
        return presentFiles;
    }

    private static boolean inSkippedDirectory(Path base, Path file) {
        Path rel = base.relativize(file);
        // The last name is the file itself and is not checked, so only directory components cause
        // skipping. Matching ignores case, so Logs/a.yml is skipped, as is such a directory at any
        // depth.
        for (int i = 0; i < rel.getNameCount() - 1; i++) {
            if (SKIPPED_DIRECTORIES.contains(rel.getName(i).toString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** {@code .yml} only; rotated backups ({@code ledger.yml.old1}) are excluded. */
    private static boolean isYaml(String relativePath) {
        String lower = relativePath.toLowerCase(Locale.ROOT);
        // Both the suffix test and the backup pattern run on the lowercased path. For example,
        // config.bak.yml ends with .yml but matches the bak branch, so it is excluded.
        return lower.endsWith(".yml") && !ROTATED_BACKUP.matcher(lower).find();
    }

    /** A localized-key map (a dot-file or {@code .lang.yml}) is used for key translation, not validated as config. */
    private static boolean isLangMap(String relativePath) {
        String name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
        // Any name that starts with a dot counts, so .blocks.lang.yml and a plain dot-file such as
        // .foo.yml are both treated as lang maps and never become documents.
        return name.startsWith(".") || name.endsWith(".lang.yml");
    }

    private static String relative(Path base, Path file) {
        // Backslash separators become forward slashes, so keys are the same across platforms.
        return base.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    /** Normalizes a relative path to forward slashes with no leading {@code ./} or {@code /}. */
    public static String normalise(String path) {
        if (path == null) {
            return "";
        }
        // For example, .\advanced\blocks.yml becomes ./advanced/blocks.yml and then
        // advanced/blocks.yml.
        String out = path.replace('\\', '/');
        while (out.startsWith("./")) {
            out = out.substring(2);
        }
        while (out.startsWith("/")) {
            out = out.substring(1);
        }
        return out;
    }

    /**
     * One parsed YAML document.
     *
     * @param path relative path (forward-slash)
     * @param yaml the parsed document
     * @param canonical localized key to canonical key, inverted from the matching lang map
     *            (empty map when none)
     */
    public record Document(String path, RtpYamlConfig yaml, Map<String, String> canonical) {
        public Document {
            Objects.requireNonNull(path, "path");
            Objects.requireNonNull(yaml, "yaml");
            // A null map becomes empty, and Map.copyOf detaches the record from the caller's map.
            canonical = canonical == null ? Map.of() : Map.copyOf(canonical);
        }

        /** All top-level values keyed by canonical key. */
        public Map<String, Object> values() {
            Map<String, Object> out = new LinkedHashMap<>();
            // Only top-level keys are read, so lang entries for nested keys rename nothing here,
            // and unmapped keys keep their written name. If two localized keys map to one
            // canonical key, the later one in file order replaces the earlier.
            for (Map.Entry<String, Object> entry : yaml.getValues(false).entrySet()) {
                out.put(canonical.getOrDefault(entry.getKey(), entry.getKey()), entry.getValue());
            }
            return out;
        }

        /** The value at a canonical key. */
        public Object get(String canonicalKey) {
            // Rebuilds the whole translated map on every call.
            return values().get(canonicalKey);
        }

        /** The file's localized rendering of a canonical key (identity when unlocalized). */
        public String localizedKey(String canonicalKey) {
            // A linear search of the inverted map; if several localized keys share a canonical
            // key, which one is returned follows Map.copyOf's unspecified iteration order.
            for (Map.Entry<String, String> entry : canonical.entrySet()) {
                if (entry.getValue().equals(canonicalKey)) {
                    return entry.getKey();
                }
            }
            return canonicalKey;
        }

        /** File name without the .yml suffix. */
        public String stem() {
            String name = path.substring(path.lastIndexOf('/') + 1);
            // For example, advanced/blocks.yml gives blocks.
            return name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
        }
    }
}
