/*
 * Keeps a text lock of every BIT code's namespace, id, key and default severity, and compares it
 * with a live registry. parse and render both validate entries and sort them by namespace then id,
 * so rendering a parsed lock gives a canonical file. check sorts differences into identity
 * violations and severity-only changes: renamed ids, moved keys, missing codes, and retirements
 * missing from the lock. violations reports every message. update refuses when any identity
 * violation exists; otherwise it refreshes severities and adds newly registered codes.
 */
package io.github.garmerio.rtp.common.bit;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitCodeRegistry;
import io.github.garmerio.bit.RetiredBitCode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads, writes and checks the BIT code lock, which records each code's namespace, id, key and
 * default severity.
 *
 * <p>A locked id or key may only disappear from the registry through a matching retirement marker.
 */
public final class RtpBitCodeLock {
    /**
     * The header starts with # so parse skips it as a comment line.
     */
    private static final String HEADER = "# namespace id key defaultSeverity\n";
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("[A-Z][A-Z0-9]*");
    /**
     * \R matches any line break, so files with CRLF or LF endings parse the same.
     */
    private static final Pattern LINE_SPLIT = Pattern.compile("\\R");
    private static final Pattern WHITESPACE_SPLIT = Pattern.compile("\\s+");

    private RtpBitCodeLock() {}

    public record Entry(String namespace,
                        int id,
                        String key,
                        System.Logger.Level severity) {
        /**
         * Fields are trimmed, then checked. The namespace must be an upper-case letter followed by
         * upper-case letters or digits, and the id must be at least 1. The key must start with the
         * namespace and an underscore and be upper snake case. RTP 3 RTP_CONFIG_MISSING is
         * accepted, while RTP 3 TP_CONFIG is rejected.
         */
        public Entry {
            namespace = Objects.requireNonNull(namespace, "namespace must not be null").trim();
            key = Objects.requireNonNull(key, "key must not be null").trim();
            if (!NAMESPACE_PATTERN.matcher(namespace).matches()
                    || id < 1
                    || !key.startsWith(namespace + "_")
                    || !isUpperSnake(key)) {
                throw new IllegalArgumentException(
                        "invalid BIT lock identity: " + namespace + " " + id + " " + key);
            }
            Objects.requireNonNull(severity, "severity must not be null");
            // Only concrete levels from TRACE to ERROR are accepted; ALL and OFF are refused.
            if (severity == System.Logger.Level.ALL || severity == System.Logger.Level.OFF) {
                throw new IllegalArgumentException("severity must be concrete: " + severity);
            }
        }

        /**
         * Identity is namespace and id only, e.g. "RTP:3"; keys are tracked separately.
         */
        String identity() {
            return namespace + ":" + id;
        }
    }

    public static List<Entry> parse(String content) {
        Objects.requireNonNull(content, "content must not be null");
        List<Entry> entries = new ArrayList<>();
        for (String line : LINE_SPLIT.split(content)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] parts = WHITESPACE_SPLIT.split(trimmed);
            if (parts.length != 4) {
                throw new IllegalArgumentException("invalid BIT lock row: " + line);
            }
            // NumberFormatException is a subclass of IllegalArgumentException, so a bad id and an
            // unknown severity name are both rewrapped with the offending row. valueOf is
            // case-sensitive, so "warning" is rejected.
            try {
                entries.add(new Entry(
                        parts[0],
                        Integer.parseInt(parts[1]),
                        parts[2],
                        System.Logger.Level.valueOf(parts[3])));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("invalid BIT lock row: " + line, e);
            }
        }
        // Duplicate ids and keys are only detected after every row has parsed, across the whole
        // file.
        validateEntries(entries);
        return sorted(entries);
    }

    public static String render(List<Entry> entries) {
        Objects.requireNonNull(entries, "entries must not be null");
        validateEntries(entries);
        StringBuilder out = new StringBuilder(HEADER);
        for (Entry entry : sorted(entries)) {
            out.append(entry.namespace()).append(' ')
               .append(entry.id()).append(' ')
               .append(entry.key()).append(' ')
               .append(entry.severity().name()).append('\n');
        }
        return out.toString();
    }

    public static List<String> violations(BitCodeRegistry registry,
                                          List<Entry> lock) {
        return violations(registry, lock, null);
    }

    /**
     * Reports lock violations, limited to the given namespace when one is supplied.
     */
    public static List<String> violations(BitCodeRegistry registry,
                                          List<Entry> lock,
                                          String namespace) {
        return check(registry, lock, namespace).stream().map(Violation::message).toList();
    }

    public static List<Entry> update(BitCodeRegistry registry,
                                     List<Entry> lock) {
        return update(registry, lock, null);
    }

    /**
     * Updates only the severity of existing entries plus newly registered entries in the requested
     * namespace. Identity violations reject the entire update.
     */
    public static List<Entry> update(BitCodeRegistry registry,
                                     List<Entry> lock,
                                     String namespace) {
        // Checking is limited to the requested namespace, so identity problems elsewhere do not
        // block a scoped update.
        List<Violation> all = check(registry, lock, namespace);
        List<String> identityViolations = all.stream().filter(Violation::identity).map(Violation::message).toList();
        if (!identityViolations.isEmpty()) {
            throw new IllegalStateException("BIT code lock identity violations: "
                    + String.join("; ", identityViolations));
        }
        Map<String, Entry> updated = new HashMap<>();
        String selected = normalizeNamespace(namespace);
        // Locked entries of other namespaces are carried over unchanged, so a scoped update
        // still returns every row of the lock.
        for (Entry entry : lock) {
            // The key is looked up again so a severity change is accepted. An entry whose code is
            // gone but matches a retirement marker keeps its locked severity.
            boolean inScope = selected == null || entry.namespace().equals(selected);
            BitCode active = inScope ? registry.byKey(entry.key()).orElse(null) : null;
            System.Logger.Level severity = active == null ? entry.severity() : active.defaultSeverity();
            updated.put(entry.identity(), new Entry(
                    entry.namespace(), entry.id(), entry.key(), severity));
        }
        // putIfAbsent leaves existing locked entries alone and adds only codes whose namespace:id
        // is not yet locked, using their default severity.
        for (BitCode code : registry.codes()) {
            if (selected != null && !code.namespace().equals(selected)) continue;
            updated.putIfAbsent(identity(code.namespace(), code.id()),
                    new Entry(
                            code.namespace(), code.id(), code.key(), code.defaultSeverity()));
        }
        return sorted(updated.values());
    }

    private static List<Violation> check(BitCodeRegistry registry,
                                         List<Entry> lock,
                                         String selectedNamespace) {
        Objects.requireNonNull(registry, "registry must not be null");
        Objects.requireNonNull(lock, "lock must not be null");
        String namespace = normalizeNamespace(selectedNamespace);
        List<Entry> scoped = lock.stream()
                .filter(entry -> namespace == null || entry.namespace().equals(namespace))
                .toList();
        // Duplicates are only checked within the scoped entries.
        validateEntries(scoped);

        Map<String, Entry> byIdentity = new HashMap<>();
        Map<String, Entry> byKey = new HashMap<>();
        scoped.forEach(entry -> {
            byIdentity.put(entry.identity(), entry);
            byKey.put(entry.key(), entry);
        });

        List<Violation> violations = new ArrayList<>();
        for (Entry entry : scoped) {
            BitCode currentIdentity = registry.byId(entry.namespace(), entry.id()).orElse(null);
            BitCode currentKey = registry.byKey(entry.key()).orElse(null);
            // When the same id still carries the same key, only the severity can differ, and that
            // difference is recorded as a non-identity violation.
            if (currentIdentity != null && currentIdentity.key().equals(entry.key())) {
                if (currentIdentity.defaultSeverity() != entry.severity()) {
                    violations.add(new Violation(false, entry.identity() + " " + entry.key()
                            + " severity changed from " + entry.severity()
                            + " to " + currentIdentity.defaultSeverity()));
                }
                continue;
            }
            // A retirement excuses a vanished entry only if its namespace, id and key all match
            // the locked row.
            RetiredBitCode retiredMarker = registry.retired().stream()
                    .filter(code -> namespace == null || code.namespace().equals(namespace))
                    .filter(candidate -> candidate.namespace().equals(entry.namespace())
                            && candidate.id() == entry.id()
                            && candidate.key().equals(entry.key()))
                    .findFirst()
                    .orElse(null);
            if (retiredMarker != null) continue;

            // Branches are tried in order. The id is reused for a different key; otherwise the key
            // now lives at another id; otherwise the code is simply gone.
            if (currentIdentity != null) {
                violations.add(new Violation(true, entry.identity() + " was " + entry.key()
                        + " but is now " + currentIdentity.key()));
            } else if (currentKey != null) {
                violations.add(new Violation(true, entry.key() + " moved from "
                        + entry.identity() + " to " + identity(currentKey.namespace(), currentKey.id())));
            } else {
                violations.add(new Violation(true, entry.identity() + " " + entry.key()
                        + " is missing and has no matching retirement marker"));
            }
        }

        // Every retired code in scope must still appear in the lock by id or by key, because the
        // lock is the only record of its former severity.
        for (RetiredBitCode retired : registry.retired()) {
            if (namespace != null && !retired.namespace().equals(namespace)) continue;
            if (byIdentity.containsKey(identity(retired.namespace(), retired.id()))
                    || byKey.containsKey(retired.key())) continue;
            violations.add(new Violation(true, identity(retired.namespace(), retired.id())
                    + " " + retired.key() + " is retired but absent from the lock; its previous severity cannot be inferred"));
        }
        return List.copyOf(violations);
    }

    private static void validateEntries(List<Entry> entries) {
        Set<String> identities = new HashSet<>();
        Set<String> keys = new HashSet<>();
        for (Entry entry : entries) {
            Objects.requireNonNull(entry, "lock entry must not be null");
            if (!identities.add(entry.identity())) {
                throw new IllegalArgumentException("duplicate BIT lock id: " + entry.identity());
            }
            if (!keys.add(entry.key())) {
                throw new IllegalArgumentException("duplicate BIT lock key: " + entry.key());
            }
        }
    }

    /**
     * Sorted by namespace, then by id, and returned as an unmodifiable list.
     */
    private static List<Entry> sorted(Iterable<Entry> entries) {
        List<Entry> result = new ArrayList<>();
        entries.forEach(result::add);
        result.sort(Comparator.comparing(Entry::namespace)
                .thenComparingInt(Entry::id));
        return List.copyOf(result);
    }

    private static String identity(String namespace, int id) {
        return namespace + ":" + id;
    }

    private static String normalizeNamespace(String namespace) {
        return namespace == null || namespace.isBlank()
                ? null : namespace.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * A key must start with an upper-case letter and contain only upper-case letters, digits and
     * single underscores between them. RTP_A1 passes, while RTP__A, RTP_ and _RTP fail.
     */
    private static boolean isUpperSnake(String key) {
        if (key.isEmpty() || !isUppercaseLetter(key.charAt(0))) return false;
        boolean lastWasSeparator = false;
        for (int index = 1; index < key.length(); index++) {
            char c = key.charAt(index);
            if (isUppercaseLetter(c) || c >= '0' && c <= '9') {
                lastWasSeparator = false;
            } else if (c == '_' && !lastWasSeparator && index < key.length() - 1) {
                lastWasSeparator = true;
            } else {
                return false;
            }
        }
        return !lastWasSeparator;
    }

    private static boolean isUppercaseLetter(char c) {
        return c >= 'A' && c <= 'Z';
    }

    /**
     * identity marks violations that block update; severity-only changes carry false.
     */
    private record Violation(boolean identity, String message) {}
}
