/*
 * Compares the keys of bundled message YAML files against their baseline rename maps and against
 * every locale's copies, turning each mismatch into a Gap record. A ResourceReader hides where
 * files come from. The categories and locales methods list what to check, topLevel, keys and
 * langMap parse files into ordered key sets and string maps, and the pure rule methods compare
 * those collections. gaps drives the whole pass: for each category it reads the baseline once,
 * reports unmapped baseline keys, then calls localeGaps for every locale with that shared baseline
 * data. Nothing is written back, and MessageParityCodes later turns the gaps into findings.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Checks that bundled message value files, their baseline rename maps
 * ({@code .X.lang.yml}), and each locale's copies under {@code lang/<locale>/}
 * agree on keys.
 *
 * <p>Resources are read through a {@link ResourceReader}, so the same checks
 * run against a directory on disk, the classpath, or an in-memory map. The
 * checks never modify anything; gaps become findings through
 * {@link MessageParityCodes}.
 */
public final class MessageKeyParity {
    /** Root of the locale directories. */
    public static final String LANG_ROOT = "lang";
    /** Directory of the fixed advanced message documents. */
    public static final String MESSAGES_DIR = "advanced/messages";
    /** The advanced message files that are checked. */
    public static final List<String> MESSAGE_FILES = List.of(
            "commands",
            "network",
            "placeholders",
            "player",
            "system");

    /** Directories under lang/ that are not locales. */
    public static final Set<String> NON_LOCALE_DIRS = Set.of("shape", "vert", "advanced");

    /**
     * The constructor is private because only static members are used, so the class is never
     * instantiated.
     */
    private MessageKeyParity() {
    }

    /**
     * Source of bundled resources: a directory on disk, the classpath, or an
     * in-memory map.
     */
    public interface ResourceReader {
        /** Content of a resource-relative path; empty when absent. */
        Optional<String> read(String path);

        /** Child entry names of a resource directory ({@code ""} is the root),
         *  directories listed with a trailing {@code '/'}; empty when the
         *  directory is absent. */
        List<String> list(String directory);

        /** Whether the resource can be read. */
        default boolean exists(String path) {
            // Reads the full content just to test presence, so a file that cannot be read counts
            // as absent.
            return read(path).isPresent();
        }

        /** Whether the directory has at least one child. */
        default boolean isDirectory(String path) {
            // Under this default, a directory with no children reads as not a directory; the disk
            // reader overrides it.
            return !list(path).isEmpty();
        }

        /** Resources rooted at a directory on disk. */
        static ResourceReader directory(Path root) {
            Objects.requireNonNull(root, "root");
            return new ResourceReader() {
                @Override
                public Optional<String> read(String path) {
                    // Paths are resolved against root as given. A missing file, a directory or a
                    // read failure all yield empty rather than an exception.
                    Path file = root.resolve(path);
                    if (!Files.isRegularFile(file)) {
                        return Optional.empty();
                    }
                    try {
                        return Optional.of(Files.readString(file, StandardCharsets.UTF_8));
                    } catch (IOException exception) {
                        return Optional.empty();
                    }
                }

                @Override
                public List<String> list(String directory) {
                    // The empty string stands for the root itself, as the interface contract
                    // requires.
                    Path dir = directory.isEmpty() ? root : root.resolve(directory);
                    if (!Files.isDirectory(dir)) {
                        return List.of();
                    }
                    List<String> out = new ArrayList<>();
                    try (Stream<Path> children = Files.list(dir)) {
                        // Subdirectories get a trailing slash so callers such as locales can tell
                        // them apart from files.
                        children.forEach(child -> out.add(
                                child.getFileName().toString() + (Files.isDirectory(child) ? "/" : "")));
                    } catch (IOException exception) {
                        return List.of();
                    }
                    // Sorting by natural order keeps listings stable whatever order the file
                    // system returns.
                    out.sort(null);
                    return out;
                }

                @Override
                public boolean isDirectory(String path) {
                    // Overridden so that an empty directory on disk still counts as a directory,
                    // unlike the list-based default.
                    return Files.isDirectory(path.isEmpty() ? root : root.resolve(path));
                }
            };
        }

        /** Classpath resources addressed by resource-relative path; directory
         *  listings merge every occurrence of the directory on the classpath. */
        static ResourceReader classpath(ClassLoader loader) {
            Objects.requireNonNull(loader, "loader");
            return new ResourceReader() {
                @Override
                public Optional<String> read(String path) {
                    // A null stream means the loader found no such resource. Any read error is
                    // also reported as absent.
                    try (InputStream in = loader.getResourceAsStream(path)) {
                        if (in == null) {
                            return Optional.empty();
                        }
                        return Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException exception) {
                        return Optional.empty();
                    }
                }

                @Override
                public List<String> list(String directory) {
                    Set<String> out = new TreeSet<>();
                    try {
                        // The same directory can appear in several jars or folders on the
                        // classpath, so each URL is listed and the TreeSet merges duplicates and
                        // sorts them.
                        Enumeration<URL> urls = loader.getResources(directory);
                        while (urls.hasMoreElements()) {
                            listUrl(urls.nextElement(), directory, out);
                        }
                    } catch (IOException | RuntimeException exception) {
                        // On a failure, the children already collected from earlier URLs are still
                        // returned.
                        return List.copyOf(out);
                    }
                    return List.copyOf(out);
                }
            };
        }

        /** In-memory reader; keys are resource-relative paths. */
        static ResourceReader of(Map<String, String> files) {
            // Inputs are copied into a sorted map under normalised keys. Later changes to the
            // caller's map are not seen, and a null map gives an empty reader.
            Map<String, String> copy = new TreeMap<>();
            if (files != null) {
                files.forEach((path, text) -> copy.put(ConfigSnapshot.normalise(path), text));
            }
            return new ResourceReader() {
                @Override
                public Optional<String> read(String path) {
                    // The lookup path goes through the same normalisation as the stored keys, so
                    // both forms match.
                    return Optional.ofNullable(copy.get(ConfigSnapshot.normalise(path)));
                }

                @Override
                public List<String> list(String directory) {
                    String prefix = ConfigSnapshot.normalise(directory);
                    // A slash is appended so that lang matches lang/en/x.yml but not language.yml.
                    // The empty prefix matches every path.
                    if (!prefix.isEmpty() && !prefix.endsWith("/")) {
                        prefix += "/";
                    }
                    Set<String> out = new TreeSet<>();
                    for (String path : copy.keySet()) {
                        if (!path.startsWith(prefix)) {
                            continue;
                        }
                        // Only the first segment after the prefix is kept. With prefix lang/, the
                        // key lang/en/system.yml adds en/ and lang/readme.yml adds readme.yml, so
                        // directories exist only through the files under them.
                        String rest = path.substring(prefix.length());
                        int slash = rest.indexOf('/');
                        out.add(slash < 0 ? rest : rest.substring(0, slash + 1));
                    }
                    return List.copyOf(out);
                }
            };
        }
    }

    /** Kinds of parity gap. */
    public enum GapKind {
        /** Baseline value key that no baseline rename-map row covers. */
        BASELINE_UNMAPPED,
        /** Locale ships a rename map but no value file. */
        LOCALE_VALUES_MISSING,
        /** Locale value file lacks the translated name of a baseline key. */
        LOCALE_KEY_MISSING,
        /** Locale rename-map row for a key the baseline does not ship. */
        LOCALE_STALE_ROW,
        /** Locale rename-map row whose right-hand value is not a top-level key
         *  of the locale value file. */
        LOCALE_UNRESOLVED_ROW
    }

    /** One parity gap. {@code locale} is empty for baseline gaps;
     *  {@code category} is the logical category; {@code path} is the checked
     *  file; {@code key} is the key the gap is about; {@code expected} carries
     *  the supporting value (the translated or mapped name), or is empty. */
    public record Gap(GapKind kind, String locale, String category, String path, String key, String expected) {
    }

    // -----------------------------------------------------------------------
    // Pure (reader-free) parity rules.
    // -----------------------------------------------------------------------

    /** The name a locale resolves {@code baselineKey} to: locale rename row,
     *  else baseline rename row, else the key itself. */
    public static String translatedKey(String baselineKey, Map<String, String> localeLangMap,
                                       Map<String, String> baselineLangMap) {
        // With a locale row reload → neuladen, the result is neuladen. With no locale row but a
        // baseline row reload → reload, the result is reload. With neither row it is the key
        // itself. Null maps are treated as empty.
        String translated = localeLangMap == null ? null : localeLangMap.get(baselineKey);
        if (translated == null && baselineLangMap != null) {
            translated = baselineLangMap.get(baselineKey);
        }
        return translated == null ? baselineKey : translated;
    }

    /** Baseline value keys, in input order, with no baseline rename-map row. */
    public static List<String> unmappedBaselineKeys(Collection<String> baselineKeys,
                                                    Map<String, String> baselineLangMap) {
        // Only the presence of a row is checked, so a row that maps a key to itself counts as
        // covered.
        List<String> missing = new ArrayList<>();
        for (String key : baselineKeys) {
            if (!baselineLangMap.containsKey(key)) {
                missing.add(key);
            }
        }
        return missing;
    }

    /** Baseline keys (ordered) whose translated name is not among
     *  {@code localeValueKeys}, mapped to that translated name. */
    public static Map<String, String> missingLocaleKeys(Collection<String> baselineKeys,
                                                        Map<String, String> baselineLangMap,
                                                        Map<String, String> localeLangMap,
                                                        Set<String> localeValueKeys) {
        Map<String, String> missing = new LinkedHashMap<>();
        for (String key : baselineKeys) {
            // The translated name is what the locale value file is expected to carry, so a key the
            // locale renames is not reported when it appears under its new name.
            String translated = translatedKey(key, localeLangMap, baselineLangMap);
            if (!localeValueKeys.contains(translated)) {
                missing.put(key, translated);
            }
        }
        return missing;
    }

    /** Locale lang-map rows whose left key the baseline does not ship
     *  (ordered). */
    public static List<String> staleLangRows(Set<String> baselineKeys, Map<String, String> localeLangMap) {
        // Iterates the locale map in insertion order, so stale rows come out in file order.
        List<String> stale = new ArrayList<>();
        for (String key : localeLangMap.keySet()) {
            if (!baselineKeys.contains(key)) {
                stale.add(key);
            }
        }
        return stale;
    }

    /** Lang-map rows whose right-hand value is neither the key itself nor a
     *  top-level key of the value file, ordered, as key → value. */
    public static Map<String, String> unresolvedLangRows(Map<String, String> langMap,
                                                         Set<String> valueKeys) {
        Map<String, String> unresolved = new LinkedHashMap<>();
        for (Map.Entry<String, String> row : langMap.entrySet()) {
            // Identity rows such as reload: reload need no matching key and are never unresolved.
            if (row.getValue().equals(row.getKey())) {
                continue;
            }
            if (valueKeys.contains(row.getValue())) {
                continue;
            }
            unresolved.put(row.getKey(), row.getValue());
        }
        return unresolved;
    }

    // -----------------------------------------------------------------------
    // Category/locale enumeration over the ResourceReader.
    // -----------------------------------------------------------------------

    /** {@code system} → {@code .system.lang.yml}; {@code shape/rectangle} →
     *  {@code shape/.rectangle.lang.yml}. */
    public static String baselineLangPath(String category) {
        // Only the last path segment gets the leading dot, so the rename map sits in the same
        // directory as its value file.
        int slash = category.lastIndexOf('/');
        if (slash < 0) {
            return "." + category + ".lang.yml";
        }
        return category.substring(0, slash + 1) + "." + category.substring(slash + 1) + ".lang.yml";
    }

    /** Locale value file path, e.g. {@code lang/en/system.yml}. */
    public static String localeValuePath(String locale, String category) {
        return LANG_ROOT + "/" + locale + "/" + category + ".yml";
    }

    /** The locale rename map paired with {@link #localeValuePath}. */
    public static String localeLangPath(String locale, String category) {
        // Locale en with category advanced/messages/system gives
        // lang/en/advanced/messages/.system.lang.yml.
        return LANG_ROOT + "/" + locale + "/" + baselineLangPath(category);
    }

    /** The advanced message categories that are checked. */
    public static List<String> messageCategories() {
        List<String> out = new ArrayList<>();
        for (String file : MESSAGE_FILES) {
            // Each category is the messages directory plus a file stem, the same form that
            // categories and gaps use.
            out.add(MESSAGES_DIR + "/" + file);
        }
        return out;
    }

    /** Locale directories under lang/, excluding {@link #NON_LOCALE_DIRS},
     *  sorted. Plain files there are not locales. */
    public static List<String> locales(ResourceReader reader) {
        List<String> out = new ArrayList<>();
        for (String child : reader.list(LANG_ROOT)) {
            // Entries without a trailing slash are files, per the listing contract, and are never
            // locales.
            if (!child.endsWith("/")) {
                continue;
            }
            String name = child.substring(0, child.length() - 1);
            if (NON_LOCALE_DIRS.contains(name)) {
                continue;
            }
            out.add(name);
        }
        out.sort(null);
        return out;
    }

    /**
     * Logical categories: every {@code X.yml} at the root, under
     * {@code advanced/}, and under the messages directory whose baseline
     * {@code .X.lang.yml} exists, sorted. Empty when there is no lang/
     * directory.
     */
    public static List<String> categories(ResourceReader reader) {
        List<String> out = new ArrayList<>();
        // Without a lang directory no category is returned at all, even when baseline files exist.
        if (!reader.isDirectory(LANG_ROOT)) {
            return out;
        }
        // Only these three directories are scanned, and none of them recursively; the empty string
        // is the resource root.
        for (String dir : List.of("", "advanced", MESSAGES_DIR)) {
            for (String child : reader.list(dir)) {
                // Skips subdirectories, hidden files, non-YAML files and the rename maps
                // themselves, so only value files become candidates.
                if (child.endsWith("/") || child.startsWith(".")
                        || !child.endsWith(".yml") || child.endsWith(".lang.yml")) {
                    continue;
                }
                String stem = child.substring(0, child.length() - ".yml".length());
                String category = dir.isEmpty() ? stem : dir + "/" + stem;
                // system.yml at the root becomes category system only if .system.lang.yml exists
                // beside it. The contains check keeps a category from being added twice.
                if (reader.exists(baselineLangPath(category)) && !out.contains(category)) {
                    out.add(category);
                }
            }
        }
        // Sorted so results come out in name order whatever the scan order was.
        out.sort(null);
        return out;
    }

    /** The ordered top-level values of one YAML file; empty when the file is
     *  absent, {@link IllegalArgumentException} when it does not parse. */
    public static Optional<Map<String, Object>> topLevel(ResourceReader reader, String path) {
        Optional<String> text = reader.read(path);
        if (text.isEmpty()) {
            return Optional.empty();
        }
        try {
            // The parsed values are copied into a LinkedHashMap, so callers get their own
            // insertion-ordered map.
            return Optional.of(new LinkedHashMap<>(RtpYamlConfig.parse(text.get()).getValues(false)));
        } catch (RuntimeException exception) {
            // Any parse error is rethrown with the failing path. gaps does not catch it, so one
            // file that does not parse ends the whole gap collection.
            throw new IllegalArgumentException(path + " does not parse: " + exception.getMessage(), exception);
        }
    }

    /** Ordered top-level keys of one file (empty set when absent). */
    public static Set<String> keys(ResourceReader reader, String path) {
        // An absent file yields an empty mutable set, so callers need no separate branch for
        // absence.
        return topLevel(reader, path)
                .map(map -> new LinkedHashSet<>(map.keySet()))
                .orElseGet(LinkedHashSet::new);
    }

    /** String view of the top-level rename map ({@code key: value}); empty
     *  when the file is absent. */
    public static Map<String, String> langMap(ResourceReader reader, String path) {
        Map<String, String> out = new LinkedHashMap<>();
        // Every value is turned into text with String.valueOf. A non-string YAML value is compared
        // as its text form, and a null value becomes the text "null".
        topLevel(reader, path).ifPresent(map -> map.forEach((key, value) -> out.put(key, String.valueOf(value))));
        return out;
    }

    // -----------------------------------------------------------------------
    // Gap collection.
    // -----------------------------------------------------------------------

    /** Every gap for the given categories across all locales. Categories
     *  whose baseline value file is absent are skipped. */
    public static List<Gap> gaps(ResourceReader reader, Collection<String> categories) {
        List<Gap> gaps = new ArrayList<>();
        List<String> locales = locales(reader);
        for (String category : categories) {
            // The baseline value file sits at the category path itself, outside lang/.
            String baselinePath = category + ".yml";
            // A category without a baseline file is skipped before any locale is checked, so its
            // locale files are never reported.
            if (!reader.exists(baselinePath)) {
                continue;
            }
            Set<String> baselineKeys = keys(reader, baselinePath);
            Map<String, String> baselineLangMap = langMap(reader, baselineLangPath(category));
            // BASELINE_UNMAPPED gaps carry the baseline rename-map path, since that is where the
            // missing row belongs, and use the key itself as the expected value.
            for (String key : unmappedBaselineKeys(baselineKeys, baselineLangMap)) {
                gaps.add(new Gap(GapKind.BASELINE_UNMAPPED, "", category,
                        baselineLangPath(category), key, key));
            }
            // Locales are listed once and reused for every category. Gaps come out per category,
            // baseline gaps first, then each locale in sorted order.
            for (String locale : locales) {
                gaps.addAll(localeGaps(reader, locale, category, baselineKeys, baselineLangMap));
            }
        }
        return gaps;
    }

    /** The gaps of one locale for one category. */
    public static List<Gap> localeGaps(ResourceReader reader, String locale, String category,
                                       Set<String> baselineKeys, Map<String, String> baselineLangMap) {
        List<Gap> gaps = new ArrayList<>();
        String valuePath = localeValuePath(locale, category);
        String langPath = localeLangPath(locale, category);
        // Checked once here and reused below, both for the missing-values case and to decide
        // whether the row checks run.
        boolean hasLang = reader.exists(langPath);
        // Without a value file only a shipped rename map is reported; with
        // neither there is nothing to check.
        if (!reader.exists(valuePath)) {
            if (hasLang) {
                gaps.add(new Gap(GapKind.LOCALE_VALUES_MISSING, locale, category,
                        valuePath, "", ""));
            }
            return gaps;
        }
        Set<String> valueKeys = keys(reader, valuePath);
        // Without a locale rename map, translatedKey falls back to the baseline rows, and the
        // stale and unresolved checks are skipped.
        Map<String, String> localeLangMap = hasLang ? langMap(reader, langPath) : Map.of();
        // Baseline keys are looked up in the value file under their translated names.
        missingLocaleKeys(baselineKeys, baselineLangMap, localeLangMap, valueKeys)
                .forEach((key, expected) -> gaps.add(new Gap(
                        GapKind.LOCALE_KEY_MISSING, locale, category, valuePath, key, expected)));
        if (hasLang) {
            for (String key : staleLangRows(baselineKeys, localeLangMap)) {
                gaps.add(new Gap(GapKind.LOCALE_STALE_ROW, locale, category, langPath, key, ""));
            }
            // Rows are tested against the locale's own value keys, not against the baseline keys.
            unresolvedLangRows(localeLangMap, valueKeys)
                    .forEach((key, mapped) -> gaps.add(new Gap(
                            GapKind.LOCALE_UNRESOLVED_ROW, locale, category, langPath, key, mapped)));
        }
        return gaps;
    }

    /** One finding for a gap, through the given codes. */
    public static BitFinding finding(Gap gap, MessageParityCodes codes) {
        // Delegates so that the mapping from gap to code lives in one place. A null codes argument
        // throws at once.
        return Objects.requireNonNull(codes, "codes").finding(gap);
    }

    /** Every finding for the given categories across all locales. */
    public static List<BitFinding> bundledFindings(ResourceReader reader, Collection<String> categories,
                                                   MessageParityCodes codes) {
        // A null codes argument throws here, while a null reader or null categories give an empty
        // list inside the delegate.
        return Objects.requireNonNull(codes, "codes").bundledFindings(reader, categories);
    }

    /** Adds the direct children of {@code directory} found at {@code url},
     *  either inside a jar or in a directory on disk. */
    private static void listUrl(URL url, String directory, Set<String> out) throws IOException {
        String protocol = url.getProtocol();
        if ("jar".equals(protocol)) {
            // A jar URL path looks like file:/path/app.jar!/lang, and the part between file: and
            // the bang is the jar file.
            String path = url.getPath();
            int bang = path.indexOf('!');
            // Jar URLs that are not backed by a local file are skipped without listing anything.
            if (bang < 0 || !path.startsWith("file:")) {
                return;
            }
            // The path is URL-decoded so that escaped characters become the real file name before
            // the jar is opened.
            String jarPath = URLDecoder.decode(path.substring("file:".length(), bang).replace("+", "%2B"),
                    StandardCharsets.UTF_8);
            // The whole jar is scanned for entries under this prefix. The trailing slash keeps out
            // sibling names that merely start with the directory name.
            String prefix = directory.endsWith("/") ? directory : directory + "/";
            try (JarFile jar = new JarFile(jarPath)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    // An entry equal to the prefix is the directory itself, not one of its
                    // children.
                    if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                        continue;
                    }
                    String rest = name.substring(prefix.length());
                    int slash = rest.indexOf('/');
                    // Deeper entries collapse to their first segment plus a slash, so nested
                    // directories appear once as children.
                    out.add(slash < 0 ? rest : rest.substring(0, slash + 1));
                }
            }
        } else if ("file".equals(protocol)) {
            File dir;
            try {
                dir = new File(url.toURI());
            } catch (URISyntaxException exception) {
                return;
            }
            // listFiles returns null when the URL does not name a readable directory, and that
            // case adds nothing.
            File[] children = dir.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                out.add(child.getName() + (child.isDirectory() ? "/" : ""));
            }
        }
    }
}
