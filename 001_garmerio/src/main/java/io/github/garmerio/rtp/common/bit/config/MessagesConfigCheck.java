/*
 * Checks the message files in two passes and returns their findings in one list. The baseline pass
 * runs first and checks the bundled resources, which are read through a classpath reader built
 * from the environment. The operator pass runs next, only when a snapshot is given, and compares
 * each known message file in it against the set of keys it should carry. That set is the union of
 * the matching enum's constant names, the version marker and the bundled copy's keys. Both passes
 * report through the shared CODES bundle, and a single instance exists because the constructor is
 * private.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitCode;
import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.bit.BitTier;
import io.github.garmerio.rtp.api.configuration.enums.CommandMessages;
import io.github.garmerio.rtp.api.configuration.enums.NetworkMessages;
import io.github.garmerio.rtp.api.configuration.enums.PlaceholderMessages;
import io.github.garmerio.rtp.api.configuration.enums.PlayerMessages;
import io.github.garmerio.rtp.api.configuration.enums.SystemMessages;
import io.github.garmerio.rtp.common.bit.RtpBitCodes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates the message files under {@code advanced/messages/}: the bundled baseline's own consistency,
 * read through {@link MessageKeyParity.ResourceReader#classpath}, and each operator message file present in
 * the snapshot against the keys it is expected to carry.
 */
public final class MessagesConfigCheck implements ConfigOwnerCheck {

    /** Owner id of the message files — {@code advanced/messages/<file>.yml}. */
    public static final String ID = "messages";

    private static final String SUBSYSTEM = "config";
    /** The version marker in every message file; never a message key. */
    private static final String VERSION_KEY = "version";

    /** A shipped message key has no row in the baseline {@code .<file>.lang.yml}. */
    public static final BitCode BASELINE_UNMAPPED =
            RtpBitCodes.RTP.register(1501, "RTP_MESSAGES_BASELINE_UNMAPPED", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Add a row for the key to the baseline .< file>.lang.yml so locales can rename it.");
    /** A locale rename map exists but the locale's {@code <file>.yml} value file does not. */
    public static final BitCode LOCALE_VALUES_MISSING =
            RtpBitCodes.RTP.register(1502, "RTP_MESSAGES_LOCALE_VALUES_MISSING", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Ship the locale's < file>.yml beside its .< file>.lang.yml, or remove the rename map.");
    /** A baseline key is missing from the locale value file under its translated name. */
    public static final BitCode LOCALE_KEY_MISSING =
            RtpBitCodes.RTP.register(1503, "RTP_MESSAGES_LOCALE_KEY_MISSING", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Mirror the baseline key into the locale value file under its translated name.");
    /** The baseline dropped a key a locale still maps. */
    public static final BitCode LOCALE_STALE_ROW =
            RtpBitCodes.RTP.register(1504, "RTP_MESSAGES_LOCALE_STALE_ROW", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Remove the rename-map row; the baseline no longer ships that key.");
    /** A rename map targets a name that is not a top-level key of the sibling value file. */
    public static final BitCode LOCALE_UNRESOLVED_ROW =
            RtpBitCodes.RTP.register(1505, "RTP_MESSAGES_LOCALE_UNRESOLVED_ROW", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Make the rename-map target a top-level key of the sibling value file.");
    /** The operator file lacks a message key; the English default is used. */
    public static final BitCode KEY_MISSING =
            RtpBitCodes.RTP.register(1510, "RTP_MESSAGES_KEY_MISSING", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Add the key back (or delete the file to regenerate it); until then the English default is used.");
    /** A top-level key in an operator file names no known message key. */
    public static final BitCode KEY_UNKNOWN =
            RtpBitCodes.RTP.register(1511, "RTP_MESSAGES_KEY_UNKNOWN", System.Logger.Level.WARNING,
                    BitTier.PBIT, SUBSYSTEM, "",
                    "Rename the key to a known message key or remove it; unknown keys are never read.");

    /**
     * All seven codes have the same type, so the compiler cannot catch two arguments swapped in
     * this list; MessageParityCodes reads them by position, and a swap would report findings under
     * the wrong code.
     */
    public static final MessageParityCodes CODES = new MessageParityCodes(
            BASELINE_UNMAPPED, LOCALE_VALUES_MISSING, LOCALE_KEY_MISSING, LOCALE_STALE_ROW,
            LOCALE_UNRESOLVED_ROW, KEY_MISSING, KEY_UNKNOWN);

    /**
     * The only instance, because the constructor below is private; all other state is static.
     */
    public static final MessagesConfigCheck INSTANCE = new MessagesConfigCheck();

    private MessagesConfigCheck() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean owns(String path) {
        return ConfigReferenceCheck.inDirectory(path, "advanced/messages");
    }

    @Override
    public List<BitFinding> check(ConfigSnapshot snapshot, ConfigEnvironment environment) {
        // One reader serves both passes: it drives the baseline checks and supplies the bundled
        // keys for the operator comparison, so both passes work from the same baseline.
        MessageKeyParity.ResourceReader bundled = MessageKeyParity.ResourceReader.classpath(environment.resources());

        // Baseline findings always come before operator findings in the returned list.
        List<BitFinding> findings = new ArrayList<>(bundledFindings(bundled));
        // With a null snapshot only the baseline findings are returned.
        if (snapshot != null) {
            findings.addAll(operatorFindings(snapshot, bundled));
        }
        return findings;
    }

    /** The bundled baseline's own consistency, read through {@code reader}. */
    public static List<BitFinding> bundledFindings(MessageKeyParity.ResourceReader reader) {
        return CODES.bundledFindings(reader);
    }

    /**
     * Each operator message file present in the snapshot, checked against the keys expected for it.
     * Files absent from the snapshot are skipped.
     */
    public static List<BitFinding> operatorFindings(ConfigSnapshot snapshot, MessageKeyParity.ResourceReader bundled) {
        List<BitFinding> findings = new ArrayList<>();
        // Only the names in MESSAGE_FILES are visited, so any other file in the directory gets no
        // key check from this loop.
        for (String file : MessageKeyParity.MESSAGE_FILES) {
            // For example, the name "player" maps to "advanced/messages/player.yml".
            String operatorPath = "advanced/messages/" + file + ".yml";
            ConfigSnapshot.Document operator = snapshot.document(operatorPath).orElse(null);
            if (operator == null) continue; // absent override adds no findings

            // The expected keys are rebuilt for each file, so every file is compared only with its
            // own enum and its own bundled copy.
            findings.addAll(CODES.operatorFindings(operator, file, expectedKeys(file, bundled)));
        }
        return findings;
    }

    /** The enum's keys, the version marker, and the keys of the bundled file, if any. */
    public static Set<String> expectedKeys(String file, MessageKeyParity.ResourceReader bundled) {
        Set<String> keys = new LinkedHashSet<>();
        // Enum names go in first. The LinkedHashSet keeps them in that order and drops repeats, so
        // a key that is both an enum constant and a bundled key appears once. For "commands" the
        // set is the CommandMessages names, then "version", then any extra bundled keys.
        for (Enum<?> constant : enumConstants(file)) keys.add(constant.name());
        keys.add(VERSION_KEY);
        // With a null reader the set is just the enum names plus "version".
        if (bundled != null) keys.addAll(MessageKeyParity.keys(bundled, "advanced/messages/" + file + ".yml"));
        return keys;
    }

    /** The enum constants holding a {@code messages/} file's keys. */
    public static Enum<?>[] enumConstants(String file) {
        return switch (file) {
            case "commands" -> CommandMessages.values();
            case "network" -> NetworkMessages.values();
            case "placeholders" -> PlaceholderMessages.values();
            case "player" -> PlayerMessages.values();
            case "system" -> SystemMessages.values();
            // An unrecognised file name gives no constants, so its expected keys are only
            // "version" plus whatever the bundled file holds.
            default -> new Enum<?>[0];
        };
    }
}
