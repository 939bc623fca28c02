/*
 * Maps parity gaps and live message-file key mismatches to finding codes, each registered once in
 * DirectiveCodes.CFG when the class initialises. DEFAULT bundles those codes into one record and
 * is declared after them because static fields initialise in textual order. Declared earlier, it
 * would pass nulls and the constructor would throw. finding translates a single Gap by kind, and
 * bundledFindings runs MessageKeyParity.gaps over a reader and converts each gap. operatorFindings
 * compares one parsed operator document with a set of expected keys directly, without going
 * through Gap at all.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.bit.Vocabulary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Finding codes for message-key parity gaps ({@link MessageKeyParity.Gap})
 * and for operator message files checked against their expected keys. All
 * codes are registered through {@link DirectiveCodes#CFG} with a
 * {@code "config"} owner; {@link #DEFAULT} binds them.
 */
public record MessageParityCodes(
        BitCode baselineUnmapped,
        BitCode localeValuesMissing,
        BitCode localeKeyMissing,
        BitCode localeStaleRow,
        BitCode localeUnresolvedRow,
        BitCode keyMissing,
        BitCode keyUnknown
) {
    /** Baseline value key no rename-map row covers. */
    public static final BitCode CFG_BASELINE_UNMAPPED = DirectiveCodes.CFG.register(
            1501,
            "CFG_MESSAGES_BASELINE_UNMAPPED",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Add a row for the key to the baseline .< file>.lang.yml so locales can rename it.");

    /** Locale ships a rename map but no value file at all. */
    public static final BitCode CFG_LOCALE_VALUES_MISSING = DirectiveCodes.CFG.register(
            1502,
            "CFG_MESSAGES_LOCALE_VALUES_MISSING",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Ship the locale's < file>.yml beside its .< file>.lang.yml, or remove the rename map.");

    /** Locale value file lacks the translated name of a baseline key. */
    public static final BitCode CFG_LOCALE_KEY_MISSING = DirectiveCodes.CFG.register(
            1503,
            "CFG_MESSAGES_LOCALE_KEY_MISSING",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Mirror the baseline key into the locale value file under its translated name.");

    /** Locale rename row for a key the baseline does not ship. */
    public static final BitCode CFG_LOCALE_STALE_ROW = DirectiveCodes.CFG.register(
            1504,
            "CFG_MESSAGES_LOCALE_STALE_ROW",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Remove the rename-map row; the baseline no longer ships that key.");

    /** Locale rename row whose value names no key of the locale value file. */
    public static final BitCode CFG_LOCALE_UNRESOLVED_ROW = DirectiveCodes.CFG.register(
            1505,
            "CFG_MESSAGES_LOCALE_UNRESOLVED_ROW",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Make the rename-map target a top-level key of the sibling value file.");

    /** Live operator file missing an expected message key. */
    public static final BitCode CFG_KEY_MISSING = DirectiveCodes.CFG.register(
            1510,
            "CFG_MESSAGES_KEY_MISSING",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Add the key back (or delete the file to regenerate it); until then the English default is used.");

    /** Live operator file carries a key that is not expected. */
    public static final BitCode CFG_KEY_UNKNOWN = DirectiveCodes.CFG.register(
            1511,
            "CFG_MESSAGES_KEY_UNKNOWN",
            System.Logger.Level.WARNING,
            BitTier.PBIT,
            "config",
            "",
            "Rename the key to a known message key or remove it; unknown keys are never read.");

    /** Binding of the registered codes above. */
    public static final MessageParityCodes DEFAULT = new MessageParityCodes(
            CFG_BASELINE_UNMAPPED,
            CFG_LOCALE_VALUES_MISSING,
            CFG_LOCALE_KEY_MISSING,
            CFG_LOCALE_STALE_ROW,
            CFG_LOCALE_UNRESOLVED_ROW,
            CFG_KEY_MISSING,
            CFG_KEY_UNKNOWN
    );

    /**
     * Rejects any null code, so the methods below use every component without null checks. A
     * custom binding must supply all seven codes.
     */
    public MessageParityCodes {
        Objects.requireNonNull(baselineUnmapped, "baselineUnmapped");
        Objects.requireNonNull(localeValuesMissing, "localeValuesMissing");
        Objects.requireNonNull(localeKeyMissing, "localeKeyMissing");
        Objects.requireNonNull(localeStaleRow, "localeStaleRow");
        Objects.requireNonNull(localeUnresolvedRow, "localeUnresolvedRow");
        Objects.requireNonNull(keyMissing, "keyMissing");
        Objects.requireNonNull(keyUnknown, "keyUnknown");
    }

    /** One finding for one gap — the single gap-kind → (code, anchor, expected) table. */
    public BitFinding finding(MessageKeyParity.Gap gap) {
        Objects.requireNonNull(gap, "gap");
        // Baseline gaps have an empty locale and read like "baseline system", while locale gaps
        // read like "en/advanced/messages/system".
        String where = gap.locale().isEmpty()
                ? "baseline " + gap.category()
                : gap.locale() + "/" + gap.category();
        // The switch expression covers every GapKind, so adding a kind without a case here fails
        // to compile.
        return switch (gap.kind()) {
            // The expected text is a template row, key: <localized name>, showing the line to add
            // to the baseline rename map.
            case BASELINE_UNMAPPED -> BitFinding.of(
                    baselineUnmapped,
                    gap.path(),
                    gap.key(),
                    where + ".yml key has no rename-map row",
                    gap.key() + ": <localized name>",
                    baselineUnmapped.remediation());
            // The whole value file is missing, so there is no key to anchor on; the expected value
            // is the missing file's path.
            case LOCALE_VALUES_MISSING -> BitFinding.of(
                    localeValuesMissing,
                    gap.path(),
                    "",
                    where + " ships a rename map but no value file; runtime falls back to English",
                    gap.path(),
                    localeValuesMissing.remediation());
            // Anchored on the translated name rather than the baseline key, since that is the key
            // the locale file should contain. The baseline key appears only in the message.
            case LOCALE_KEY_MISSING -> BitFinding.of(
                    localeKeyMissing,
                    gap.path(),
                    gap.expected(),
                    where + " is missing baseline key " + gap.key() + "; runtime falls back to English",
                    gap.expected(),
                    localeKeyMissing.remediation());
            // A stale row has no single correct target, so the expected text only says "a baseline
            // key".
            case LOCALE_STALE_ROW -> BitFinding.of(
                    localeStaleRow,
                    gap.path(),
                    gap.key(),
                    where + " rename map has a row for a key the baseline does not ship",
                    "a baseline key",
                    localeStaleRow.remediation());
            // The message shows both sides of the row, and the expected value is the right-hand
            // name that should exist in the value file.
            case LOCALE_UNRESOLVED_ROW -> BitFinding.of(
                    localeUnresolvedRow,
                    gap.path(),
                    gap.key(),
                    where + " maps " + gap.key() + " -> " + gap.expected()
                            + " but the value file has no such key",
                    gap.expected(),
                    localeUnresolvedRow.remediation());
        };
    }

    /** Findings for every gap of the given categories; empty when the reader
     *  or the categories are null. */
    public List<BitFinding> bundledFindings(MessageKeyParity.ResourceReader reader,
                                            Collection<String> categories) {
        List<BitFinding> findings = new ArrayList<>();
        // Null inputs give an empty list rather than an exception. A file that does not parse
        // still throws from MessageKeyParity.gaps.
        if (reader == null || categories == null) {
            return findings;
        }
        // Findings keep the order of the gaps: category by category, baseline before locales.
        for (MessageKeyParity.Gap gap : MessageKeyParity.gaps(reader, categories)) {
            findings.add(finding(gap));
        }
        return findings;
    }

    /** Findings for the advanced message categories. */
    public List<BitFinding> bundledFindings(MessageKeyParity.ResourceReader reader) {
        // Limits the check to the fixed advanced message categories, whatever categories would
        // discover on the reader.
        return bundledFindings(reader, MessageKeyParity.messageCategories());
    }

    /**
     * Checks a live operator message file against the expected keys: each
     * missing key and each unknown key becomes a finding, unknown keys with a
     * "did you mean" hint when the vocabulary has a close match.
     * {@code fileStem} names the file in the messages.
     */
    public List<BitFinding> operatorFindings(ConfigSnapshot.Document document,
                                             String fileStem,
                                             Set<String> expectedKeys) {
        List<BitFinding> findings = new ArrayList<>();
        // A null document or a null key set yields no findings; fileStem is not checked.
        if (document == null || expectedKeys == null) {
            return findings;
        }
        // The document's path is the location of every finding in this call. Keys are matched
        // exactly, so a misspelt key shows up as one missing key and one unknown key.
        String path = document.path();
        Map<String, Object> values = document.values();
        // Missing keys are reported in the iteration order of expectedKeys, before any unknown
        // keys.
        for (String key : expectedKeys) {
            if (values.containsKey(key)) {
                continue;
            }
            // The anchor goes through document.localizedKey, while the raw expected key is passed
            // as the expected value.
            findings.add(BitFinding.of(
                    keyMissing,
                    path,
                    document.localizedKey(key),
                    "Message key is missing; the English default is used",
                    key,
                    keyMissing.remediation()));
        }
        // The vocabulary is built once per call from the expected keys and reused for every
        // unknown key.
        Vocabulary vocabulary = new Vocabulary(fileStem + " message keys", expectedKeys);
        // Unknown keys follow the document's own key order.
        for (String key : values.keySet()) {
            if (expectedKeys.contains(key)) {
                continue;
            }
            // When a close expected key exists, the "did you mean" hint replaces the code's
            // generic remediation; otherwise the remediation text is used.
            String suggestion = vocabulary.suggest(key)
                    .map(suggested -> "did you mean " + suggested + "?")
                    .orElse(keyUnknown.remediation());
            findings.add(BitFinding.of(
                    keyUnknown,
                    path,
                    document.localizedKey(key),
                    "Unknown message key: " + key,
                    "a key of " + fileStem + ".yml",
                    suggestion));
        }
        return findings;
    }
}
