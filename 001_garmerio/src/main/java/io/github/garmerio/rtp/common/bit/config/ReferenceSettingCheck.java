/*
 * Scans configuration values for string tokens of the form @name, checks the name against a
 * caller-supplied vocabulary of referenceable files, then asks a SettingResolver whether that file
 * holds the setting, adding a finding for either failure. evaluate builds one snapshot-backed
 * resolver and runs checkDocument over every document into a single shared findings list.
 * checkDocument walks the top-level entries, descends exactly one level into the listed sections,
 * and hands each value to checkToken. The diagnostic codes and the formatter for the expected text
 * are fixed at construction and never change.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.KeyPath;
import io.github.garmerio.bit.Vocabulary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Resolves {@code @<file>} reference tokens and confirms that the referenced setting exists. If the file name is not a
 * supported reference, or if the referenced setting is absent, the loader uses a hard-coded fallback and the intended
 * override is lost.
 *
 * <p>The referenceable-file vocabulary and the resolver from a file name to its setting keys are supplied by the
 * caller.
 */
public final class ReferenceSettingCheck {

    /** Diagnostic codes used for reference findings. */
    public record Codes(BitCode unknownFile, BitCode settingMissing) {

        /**
         * Pairs the two codes registered in the enclosing class; both constructors that take no
         * Codes argument use this pair.
         */
        public static final Codes DEFAULT = new Codes(CFG_UNKNOWN_FILE, CFG_SETTING_MISSING);

        /**
         * Rejecting nulls here lets checkToken call unknownFile() and settingMissing() without any
         * further checks.
         */
        public Codes {
            Objects.requireNonNull(unknownFile, "unknownFile");
            Objects.requireNonNull(settingMissing, "settingMissing");
        }
    }

    /** Resolves whether the referenced setting exists in the named referenceable file. */
    @FunctionalInterface
    public interface SettingResolver {

        /** @return {@code true} resolves, {@code false} missing, or {@code empty} when the file is unavailable. */
        Optional<Boolean> resolves(String file, String setting);
    }

    /**
     * Reported by checkToken when the token names a file outside the vocabulary; its remediation
     * text is the hint used when the vocabulary offers no suggestion.
     */
    public static final BitCode CFG_UNKNOWN_FILE = DirectiveCodes.CFG.register(1201, "CFG_REFERENCE_UNKNOWN_FILE",
            System.Logger.Level.ERROR, BitTier.PBIT, "config", "",
            "Use a supported @< file> reference token, or replace the token with a literal value.");

    /**
     * Reported by checkToken only when the resolver explicitly answers false for a file that is in
     * the vocabulary.
     */
    public static final BitCode CFG_SETTING_MISSING = DirectiveCodes.CFG.register(1202, "CFG_REFERENCE_SETTING_MISSING",
            System.Logger.Level.ERROR, BitTier.PBIT, "config", "",
            "Add the setting to the referenced file or use a literal value.");

    private final Vocabulary referenceFiles;
    private final Codes codes;
    /**
     * Maps (file, setting) to the text used both inside the setting-missing message and as that
     * finding's expected value.
     */
    private final BiFunction<String, String, String> expectedFormat;

    public ReferenceSettingCheck(Vocabulary referenceFiles) {
        // Uses the default codes and defaultExpectedDescription, so the findings read like
        // "config.yml defaults.x".
        this(referenceFiles, Codes.DEFAULT, ReferenceSettingCheck::defaultExpectedDescription);
    }

    public ReferenceSettingCheck(Vocabulary referenceFiles, Codes codes) {
        this(referenceFiles, codes, ReferenceSettingCheck::defaultExpectedDescription);
    }

    public ReferenceSettingCheck(Vocabulary referenceFiles, Codes codes,
            BiFunction<String, String, String> expectedFormat) {
        // All three collaborators are mandatory, so the check methods never need null guards on
        // them.
        this.referenceFiles = Objects.requireNonNull(referenceFiles, "referenceFiles");
        this.codes = Objects.requireNonNull(codes, "codes");
        this.expectedFormat = Objects.requireNonNull(expectedFormat, "expectedFormat");
    }

    public Vocabulary referenceFiles() {
        return referenceFiles;
    }

    public Codes codes() {
        return codes;
    }

    /** @return the referenced file name (lower-case), or {@code null} when the value is not a {@code @<file>} token. */
    public static String referencedFile(Object value) {
        // Non-string values are never references. For example, "  @Config " trims to "@Config" and
        // yields "config", while "@" or "@   " yields null because only the at sign is left after
        // trimming.
        if (!(value instanceof String raw)) {
            return null;
        }
        String trimmed = raw.trim();
        if (!trimmed.startsWith("@") || trimmed.length() == 1) {
            return null;
        }
        // Lower-casing with Locale.ROOT makes the vocabulary lookup and the resolver's file name
        // case-insensitive with respect to the token.
        String file = trimmed.substring(1).trim().toLowerCase(Locale.ROOT);
        return file.isEmpty() ? null : file;
    }

    /** @return {@code true} when the value is a {@code @<file>} reference token. */
    public static boolean isReference(Object value) {
        // True exactly when referencedFile finds a non-empty name after the at sign.
        return referencedFile(value) != null;
    }

    /** Default human-readable description of a resolved setting. */
    public static String defaultExpectedDescription(String file, String setting) {
        // For example, ("config", "radius") gives "config.yml defaults.radius", and ("regions",
        // "radius") gives "regions.yml radius".
        return "config".equals(file) ? "config.yml defaults." + setting : file + ".yml " + setting;
    }

    /**
     * Builds a resolver backed by a point-in-time snapshot. The keys under {@code config.defaults} are checked when the
     * referenced file is {@code config}; for other files any present top-level key counts as the setting.
     */
    public static SettingResolver snapshotResolver(ConfigSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // Each call reads from the same snapshot; the document name is the file name plus ".yml".
        return (file, setting) -> {
            Optional<ConfigSnapshot.Document> doc = snapshot.document(file + ".yml");
            if (doc.isEmpty()) {
                // An unavailable document gives empty, which checkToken treats as no finding
                // rather than a missing setting.
                return Optional.empty();
            }
            if ("config".equals(file)) {
                // If defaults is not a map and asMap yields null, the setting counts as missing
                // and the result is false rather than empty.
                Map<?, ?> defaults = ConfigConstraint.asMap(doc.get().get("defaults"));
                return Optional.of(defaults != null && defaults.containsKey(setting));
            }
            // Outside config, the setting is present when the top-level key maps to a non-null
            // value.
            return Optional.of(doc.get().get(setting) != null);
        };
    }

    /**
     * Walks one document and evaluates every reference token, descending into {@code nestedSections} and using the
     * remaining top-level values.
     */
    public List<BitFinding> checkDocument(ConfigSnapshot.Document document, Set<String> nestedSections,
            SettingResolver resolver) {
        List<BitFinding> findings = new ArrayList<>();
        checkDocument(document, nestedSections, resolver, findings);
        return findings;
    }

    /** Walks one document and evaluates every reference token, appending findings to the supplied list. */
    public void checkDocument(ConfigSnapshot.Document document, Set<String> nestedSections,
            SettingResolver resolver, List<BitFinding> findings) {
        // The resolver and the list are validated before the null-document early return, so bad
        // arguments fail even when there is nothing to walk.
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(findings, "findings");
        if (document == null) {
            return;
        }
        // A null set means no section is descended into, and every top-level value is checked as a
        // token.
        Set<String> sections = nestedSections == null ? Set.of() : nestedSections;
        for (Map.Entry<String, Object> entry : document.values().entrySet()) {
            // The root path uses the document's localized key for display, while the section
            // lookup below uses the raw key.
            KeyPath path = KeyPath.root(document.localizedKey(entry.getKey()));
            if (sections.contains(entry.getKey())) {
                Map<?, ?> nested = ConfigConstraint.asMap(entry.getValue());
                // A listed section whose value is not a map is skipped silently, with no finding.
                if (nested == null) {
                    continue;
                }
                for (Map.Entry<?, ?> child : nested.entrySet()) {
                    // The child key becomes the setting name, so the resolver looks for that same
                    // key in the referenced file.
                    String childSetting = String.valueOf(child.getKey());
                    checkToken(document.path(), path.key(childSetting), childSetting, child.getValue(), resolver, findings);
                }
            } else {
                // For a plain top-level entry, the entry's own key is the setting name looked up
                // in the referenced file.
                checkToken(document.path(), path, entry.getKey(), entry.getValue(), resolver, findings);
            }
        }
    }

    /** Evaluates one value as a potential {@code @<file>} reference, appending any finding. */
    public void checkToken(String source, KeyPath path, String setting, Object value, SettingResolver resolver,
            List<BitFinding> findings) {
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(findings, "findings");
        String file = referencedFile(value);
        // Values that are not reference tokens produce no finding at all.
        if (file == null) {
            return;
        }
        // The message quotes the token as written, after trimming and with its original case,
        // whereas the lookups use the lower-cased name.
        String key = String.valueOf(value).trim();
        // The vocabulary check comes before any resolver call, so an unsupported file is never
        // passed to the resolver.
        if (!referenceFiles.contains(file)) {
            findings.add(BitFinding.of(codes.unknownFile(), source, path.toString(),
                    "Reference " + key + " names no supported file; the loader uses a hard-coded fallback",
                    String.join(", ", referenceFiles.values().stream().map(name -> "@" + name).toList()),
                    referenceFiles.suggest(file).map(name -> "@" + name).orElse(codes.unknownFile().remediation())));
            return;
        }
        Optional<Boolean> resolves = resolver.resolves(file, setting);
        // Only an explicit false adds a finding; both true and empty (file unavailable) are
        // accepted silently.
        if (Boolean.FALSE.equals(resolves.orElse(null))) {
            String expected = expectedFormat.apply(file, setting);
            findings.add(BitFinding.of(codes.settingMissing(), source, path.toString(),
                    "Reference " + key + " has no " + expected + "; the loader uses a hard-coded fallback", expected,
                    codes.settingMissing().remediation()));
        }
    }

    /**
     * Evaluates a complete snapshot directly against {@code documents} and {@code nestedSections}, resolving setting
     * references from the same snapshot.
     */
    public List<BitFinding> evaluate(ConfigSnapshot snapshot, Collection<ConfigSnapshot.Document> documents,
            Set<String> nestedSections) {
        // A null snapshot or document collection gives an immutable empty list instead of
        // throwing.
        if (snapshot == null || documents == null) {
            return List.of();
        }
        // A single resolver is built once and shared across all documents, so every reference
        // resolves against the same snapshot.
        SettingResolver resolver = snapshotResolver(snapshot);
        List<BitFinding> findings = new ArrayList<>();
        for (ConfigSnapshot.Document document : documents) {
            checkDocument(document, nestedSections, resolver, findings);
        }
        return findings;
    }
}
