/*
 * Compares one stored configuration document with the bundled default text it was written from,
 * and returns findings instead of throwing on content problems. The static validate that takes a
 * document and bundled text does the work. It parses the bundled text, then reads directives from
 * each bundled key's comment. It reports malformed directives and checks the bundled value, any
 * @default value and the matching on-disk value, then flags top-level disk keys the bundled root
 * does not know. Each value passes through validateValue, which handles sections, maps and lists,
 * and then validateScalar, which dispatches on the declared type to checkOptions, checkRange and
 * checkPattern.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.Vocabulary;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlSection;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Checks an on-disk config against its plugin's bundled defaults, reading the
 * directives from each bundled key's comment. It owns no configuration itself — it
 * reads a {@link ConfigSnapshot} and the bundled copy — and holds only its message codes.
 */
public final class DirectiveValidator {

    /**
     * Never null because the constructor rejects null, so every instance check has codes to report
     * with.
     */
    private final DirectiveCodes codes;

    /** Uses {@link DirectiveCodes#DEFAULT}. */
    public DirectiveValidator() {
        this(DirectiveCodes.DEFAULT);
    }

    /** @param codes the message codes this validator emits */
    public DirectiveValidator(DirectiveCodes codes) {
        this.codes = Objects.requireNonNull(codes, "codes");
    }

    /** this validator's message codes, for call sites that report problems they found themselves */
    public DirectiveCodes codes() {
        return codes;
    }

    /** Checks one document against its plugin's bundled defaults with this validator's codes. */
    public List<BitFinding> check(ConfigSnapshot.Document document, String bundledText) {
        return validate(document, bundledText, codes);
    }

    /** Checks one document held by {@code snapshot}. Empty when nothing was snapshotted. */
    public List<BitFinding> check(ConfigSnapshot snapshot, String path, ClassLoader resourceLoader) {
        // Passes the held codes to the static overload, so a null snapshot gives an empty list
        // while a null path throws.
        return validate(snapshot, path, resourceLoader, codes);
    }

    /** Checks one document against the bundled default text, using the default codes. */
    public static List<BitFinding> validate(ConfigSnapshot.Document document, String bundledText) {
        return validate(document, bundledText, DirectiveCodes.DEFAULT);
    }

    /**
     * Checks the document stored under {@code path} in {@code snapshot} against the
     * bundled resource of the same path. Empty when the snapshot holds no such
     * document or the resource cannot be found.
     */
    public static List<BitFinding> validate(ConfigSnapshot snapshot, String path, ClassLoader resourceLoader,
                                             DirectiveCodes codes) {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(codes, "codes");
        // A null snapshot is treated like one that lacks the document, so the result is empty
        // rather than an exception.
        Optional<ConfigSnapshot.Document> stored = snapshot == null
                ? Optional.empty() : snapshot.document(path);
        if (stored.isEmpty()) return List.of();
        // The resource is looked up under the same path string used as the snapshot key. A null
        // loader or missing resource skips the check, but an unreadable resource throws
        // UncheckedIOException from readResource.
        String bundled = readResource(resourceLoader, path);
        if (bundled == null) return List.of();
        return validate(stored.get(), bundled, codes);
    }

    /**
     * Checks one document against the bundled text it was written from.
     * Null inputs yield an empty list rather than throwing.
     *
     * @param document     the on-disk document
     * @param bundledText  the bundled copy of the same file
     * @param codes        the message codes to report with
     */
    public static List<BitFinding> validate(ConfigSnapshot.Document document, String bundledText,
                                             DirectiveCodes codes) {
        Objects.requireNonNull(codes, "codes");
        // Codes are checked before the null-input shortcut, so null codes always throw, even when
        // the document or text is null.
        if (document == null || bundledText == null) return List.of();
        String path = document.path();
        List<BitFinding> findings = new ArrayList<>();
        // Findings about the bundled file use this prefixed source, which keeps them apart from
        // findings on the disk file, reported under the bare path.
        String bundledSource = "bundled:" + path;

        RtpYamlConfig bundled;
        try {
            // Any runtime failure here ends the check with a single malformed finding, and no disk
            // values are checked because there are no directives to check them against.
            bundled = RtpYamlConfig.parse(bundledText);
        } catch (RuntimeException e) {
            findings.add(BitFinding.of(codes.malformed(), bundledSource, "",
                    "Bundled default does not parse: " + e.getMessage(),
                    "valid YAML", codes.malformed().remediation()));
            return findings;
        }

        // every bundled key's directives are themselves validated (broken contract)
        for (String key : bundled.getKeys(true)) {
            // getKeys(true) includes nested keys, so directives at every depth are read. A key
            // whose comment yields no checks is skipped entirely, including its disk value.
            DirectiveSchemaParser directives = DirectiveSchemaParser.parse(bundled.getComment(key));
            if (!directives.hasChecks()) continue;
            // Malformed @range and @pattern are reported, but processing of this key continues
            // into the value checks below.
            if (directives.rangeMalformed()) findings.add(BitFinding.of(codes.malformed(), bundledSource, key,
                    "@range is not [min, max] with numeric or null bounds and min <= max",
                    "[min, max]", codes.malformed().remediation()));
            if (directives.patternMalformed()) findings.add(BitFinding.of(codes.malformed(), bundledSource, key,
                    "@pattern is not a valid regular expression", "valid regular expression",
                    codes.malformed().remediation()));
            // a bundled value that fails its own directives
            validateValue(directives, bundled.get(key), codes).ifPresent(v -> findings.add(BitFinding.of(
                    codes.defaultInvalid(), bundledSource, key + v.suffix(),
                    "Bundled value: " + v.message(), v.expected(),
                    codes.defaultInvalid().remediation())));
            // the @default value must satisfy the same directives
            if (directives.defaultValue() != null) {
                // The @default finding names the bare key without the suffix, since the default is
                // not located inside the bundled value.
                validateValue(directives, directives.defaultValue(), codes).ifPresent(v -> findings.add(BitFinding.of(
                        codes.defaultInvalid(), bundledSource, key,
                        "@default: " + v.message(), v.expected(),
                        codes.defaultInvalid().remediation())));
            }
            // disk value: same path shape, localized root (section-valued keys too)
            String diskKey = diskKey(document, key);
            if (document.yaml().contains(diskKey)) {
                // Disk findings keep the violation's own code and suggestion, such as an option
                // "did you mean" hint. Bundled findings are always re-reported under
                // defaultInvalid.
                validateValue(directives, document.yaml().get(diskKey), codes).ifPresent(v -> findings.add(BitFinding.of(
                        v.code(), path, diskKey + v.suffix(), v.message(), v.expected(), v.suggestion())));
            }
        }

        // unknown top-level keys: the bundled root is the authority
        Set<String> known = bundled.getKeys(false);
        Vocabulary vocabulary = new Vocabulary("keys", known);
        for (String localized : document.yaml().getKeys(false)) {
            // A localized disk key is mapped back to its canonical name before the lookup, and a
            // key with no mapping is compared as written. The finding still names the localized
            // key as it appears on disk.
            String canonical = document.canonical().getOrDefault(localized, localized);
            if (known.contains(canonical)) continue;
            // Suggestions come from the canonical bundled names. When none is close, the code's
            // generic remediation text is used.
            String suggestion = vocabulary.suggest(canonical)
                    .map(s -> "did you mean '" + s + "'?").orElse(codes.unknownKey().remediation());
            findings.add(BitFinding.of(codes.unknownKey(), path, localized,
                    "Unknown top-level key '" + localized + "'",
                    "a key of the bundled " + path, suggestion));
        }
        return findings;
    }

    // -------------------- value checks --------------------

    /** A contract violation for one value: the finding's code, where inside the key, and the words. */
    private record Violation(BitCode code, String suffix, String message, String expected, String suggestion) {}

    /**
     * A null value never violates anything, so an explicit null on disk or in the bundle passes
     * all directives.
     */
    private static Optional<Violation> validateValue(DirectiveSchemaParser d, Object value,
                                                     DirectiveCodes codes) {
        if (value == null) return Optional.empty();
        // The type is trimmed and lower-cased, so "List<Integer>" and "list<integer>" behave
        // alike. A missing @type becomes the empty string, which later reaches the default scalar
        // branch.
        String type = d.type() == null ? "" : d.type().trim().toLowerCase(Locale.ROOT);

        // Sections and maps pass every type except a list type. For example, a section under @type
        // integer yields no violation.
        if (value instanceof RtpYamlSection || value instanceof Map<?, ?>) {
            // a section is only rejected where a list is expected
            if (type.startsWith("list<")) return Optional.of(new Violation(codes.typeMismatch(), "",
                    "expected a list, found a section", type, codes.typeMismatch().remediation()));
            return Optional.empty();
        }
        // Any type starting with "map" rejects only lists, so scalars under a map type are
        // accepted unchecked.
        if (type.startsWith("map")) {
            if (value instanceof List<?>) return Optional.of(new Violation(codes.typeMismatch(), "",
                    "expected a section, found a list", type, codes.typeMismatch().remediation()));
            return Optional.empty(); // a map's entries are data, not bundle-enforced keys
        }
        // Only the first bad element is reported, because the loop returns on it. With
        // list<integer> and [1, "x", 2.5], the finding is at suffix "[1]".
        if (type.startsWith("list<") && type.endsWith(">")) {
            if (!(value instanceof List<?> items)) return Optional.empty(); // a single value where a list is expected is accepted
            // Cuts out the element type, so the normalized "list< integer >" gives "integer".
            String inner = type.substring("list<".length(), type.length() - 1).trim();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof List<?> || item instanceof RtpYamlSection || item instanceof Map<?, ?>) {
                    return Optional.of(new Violation(codes.typeMismatch(), "[" + i + "]",
                            "expected a " + inner + " element, found a nested structure", inner,
                            codes.typeMismatch().remediation()));
                }
                Optional<Violation> v = validateScalar(inner, d, item, "[" + i + "]", codes);
                if (v.isPresent()) return v;
            }
            return Optional.empty();
        }
        // Reached for a list value when the type is neither a list nor a map type, such as
        // "integer".
        if (value instanceof List<?>) {
            // a list where a single value belongs; tolerated only when no type is declared
            if (type.isEmpty()) return Optional.empty();
            return Optional.of(new Violation(codes.typeMismatch(), "",
                    "expected a single " + type + ", found a list", type, codes.typeMismatch().remediation()));
        }
        // Plain scalar path with no suffix, because the value is the whole key.
        return validateScalar(type, d, value, "", codes);
    }

    private static Optional<Violation> validateScalar(String type, DirectiveSchemaParser d, Object value, String suffix,
                                 DirectiveCodes codes) {
        if (value == null) return Optional.empty();
        // Messages and patterns use this trimmed string form. A Double 5.0 therefore appears and
        // matches as "5.0".
        String text = String.valueOf(value).trim();
        switch (type) {
            case "boolean" -> {
                if (value instanceof Boolean) return checkPattern(d, text, suffix, codes);
                // Text "TRUE" or "False" is accepted as a boolean in any letter case, and @pattern
                // then runs on the trimmed text.
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
                    return checkPattern(d, text, suffix, codes);
                return Optional.of(new Violation(codes.typeMismatch(), suffix,
                        "expected true or false, found '" + text + "'", "boolean", codes.typeMismatch().remediation()));
            }
            case "integer", "number" -> {
                // numberOf accepts Number instances and parseable strings, so the string "12"
                // counts as a number here.
                Double number = numberOf(value);
                if (number == null) {
                    // When @options exist, non-numeric text is judged only by them, with no type
                    // mismatch. With @type integer and options [auto], "auto" passes.
                    if (!d.options().isEmpty()) return checkOptions(d, text, suffix, codes);
                    // with @unit the value may carry a unit label, so only @pattern applies
                    if (d.unit() != null && !(value instanceof Boolean))
                        return checkPattern(d, text, suffix, codes);
                    return Optional.of(new Violation(codes.typeMismatch(), suffix,
                            "expected " + article(type) + ", found '" + text + "'", type,
                            codes.typeMismatch().remediation()));
                }
                // 2.5 differs from rint's 3.0 and fails, while 3.0 passes. Infinity equals its own
                // rint, so it needs the separate test, since parseDouble accepts "Infinity".
                if (type.equals("integer") && (number != Math.rint(number) || number.isInfinite())) {
                    return Optional.of(new Violation(codes.typeMismatch(), suffix,
                            "expected a whole number, found " + text, "integer",
                            codes.typeMismatch().remediation()));
                }
                // Range runs before pattern, and at most one violation is returned, so a value
                // failing both reports only the range.
                Optional<Violation> range = checkRange(d, number, text, suffix, codes);
                return range.isPresent() ? range : checkPattern(d, text, suffix, codes);
            }
            default -> {
                // Options are enforced only for untyped, enum or string keys. Under any other
                // unrecognized type they are ignored here.
                if (!d.options().isEmpty() && (type.isEmpty() || type.equals("enum") || type.equals("string"))) {
                    Optional<Violation> opt = checkOptions(d, text, suffix, codes);
                    if (opt.isPresent()) return opt;
                }
                // Numeric text still gets the range check, so a string-typed "15" with @range [0,
                // 10] is out of range.
                Double n = numberOf(value);
                if (n != null) { // numeric-ish source where the contract reads as text
                    Optional<Violation> range = checkRange(d, n, text, suffix, codes);
                    if (range.isPresent()) return range;
                }
                return checkPattern(d, text, suffix, codes);
            }
        }
    }

    private static Optional<Violation> checkOptions(DirectiveSchemaParser d, String text, String suffix,
            DirectiveCodes codes) {
        Vocabulary options = new Vocabulary("options", d.options());
        if (options.contains(text)) return Optional.empty();
        // Without a near match the suggestion lists every allowed option.
        String suggestion = options.suggest(text).map(s -> "did you mean '" + s + "'?")
                .orElse("one of " + d.options());
        return Optional.of(new Violation(codes.optionUnknown(), suffix,
                "'" + text + "' is not an allowed value", String.valueOf(d.options()), suggestion));
    }

    private static Optional<Violation> checkRange(DirectiveSchemaParser d, double number, String text,
            String suffix, DirectiveCodes codes) {
        if (!d.hasRange()) return Optional.empty();
        // A null bound leaves that side open. With @range [0, null], -1 is below the minimum and
        // the message reads "-1 is outside [0, null]".
        boolean belowMin = d.rangeMin() != null && number < d.rangeMin();
        boolean aboveMax = d.rangeMax() != null && number > d.rangeMax();
        if (!belowMin && !aboveMax) return Optional.empty();
        // Bounds are printed in the message and as the expected text, so both show the same
        // formatting.
        String bounds = "[" + bound(d.rangeMin()) + ", " + bound(d.rangeMax()) + "]";
        return Optional.of(new Violation(codes.outOfRange(), suffix, text + " is outside " + bounds,
                bounds, codes.outOfRange().remediation()));
    }

    private static Optional<Violation> checkPattern(DirectiveSchemaParser d, String text, String suffix,
                                  DirectiveCodes codes) {
        if (!d.hasPattern()) return Optional.empty();
        // matches() needs the whole text to match, not a substring, so "[a-z]+" rejects "abc1".
        if (d.compiledPattern().matcher(text).matches()) return Optional.empty();
        return Optional.of(new Violation(codes.patternMismatch(), suffix,
                "'" + text + "' does not match @pattern " + d.pattern(), d.pattern(),
                codes.patternMismatch().remediation()));
    }

    /**
     * Returns null for anything that is not a Number or a parseable string, including Booleans.
     * The caller then falls back to options, pattern or a type mismatch.
     */
    private static Double numberOf(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof String s) {
            String v = s.trim();
            if (v.isEmpty()) return null;
            try {
                double d = Double.parseDouble(v);
                // NaN text such as "NaN" is treated as non-numeric, so it never reaches range
                // comparisons.
                return Double.isNaN(d) ? null : d;
            } catch (NumberFormatException e) {
                return null; // pattern-only territory
            }
        }
        return null;
    }

    private static String bound(Double value) {
        if (value == null) return "null";
        // Whole finite bounds print without a fraction, so 10.0 shows as "10" and 0.5 as "0.5".
        // Infinity is excluded because its longValue would print Long.MAX_VALUE.
        return value.doubleValue() == Math.rint(value.doubleValue()) && !value.isInfinite()
                ? String.valueOf(value.longValue()) : value.toString();
    }

    private static String article(String type) {
        // Every type other than integer reads "a number" in messages.
        return type.equals("integer") ? "an integer" : "a number";
    }

    // -------------------- shared helpers --------------------

    /**
     * Shared rule: the on-disk path of a canonical key is the localized *root* of
     * that key followed by the rest of the key unchanged.
     */
    public static String diskKey(ConfigSnapshot.Document document, String canonicalKey) {
        // Only the first segment is localized. For "messages.prefix" the result is
        // localizedKey("messages") followed by ".prefix" unchanged.
        int dot = canonicalKey.indexOf('.');
        if (dot < 0) return document.localizedKey(canonicalKey);
        return document.localizedKey(canonicalKey.substring(0, dot)) + canonicalKey.substring(dot);
    }

    /** Reads a classpath resource as UTF-8, or null when absent or no loader is given. */
    public static String readResource(ClassLoader loader, String resource) {
        if (loader == null) return null;
        // try-with-resources closes the stream. A resource that is not found gives a null stream
        // and therefore a null result.
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read failures are rethrown rather than turned into an empty result, unlike a missing
            // resource.
            throw new UncheckedIOException("bundled default unreadable: " + resource, e);
        }
    }
}
