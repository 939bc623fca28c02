/*
 * Immutable descriptor for a finding code whose compact constructor rejects bad input before the
 * record is built. It needs a positive id, a key matching KEY_PATTERN, a concrete severity as
 * checked by BitLevels and a non-null tier, and it turns null text fields into "". namespace
 * derives the owning prefix from the key.
 */
package io.github.garmerio.bit;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * BIT finding-code descriptor. The [id] must be positive; [key] is an
 * UPPER_SNAKE_CASE name.
 */
public record BitCode(int id,
                      String key,
                      System.Logger.Level defaultSeverity,
                      BitTier tier,
                      String subsystem,
                      String messageKey,
                      String remediation) {

    /**
     * An uppercase letter, then letters or digits, then any number of underscore-plus-one-or-more
     * groups: "ANVIL_REGION_1" matches, while "A_", "_A", "ANVIL__X" and lowercase keys do not.
     */
    static final Pattern KEY_PATTERN = Pattern.compile("[A-Z][A-Z0-9]*+(?:_[A-Z0-9]++)*+");

    public BitCode {
        if (id < 1) throw new IllegalArgumentException("id must be positive: " + id);
        Objects.requireNonNull(key, "key must not be null");
        if (!KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("key must be UPPER_SNAKE_CASE: " + key);
        }
        BitLevels.requireConcrete(defaultSeverity, "defaultSeverity");
        Objects.requireNonNull(tier, "tier must not be null");
        // Null text fields become "", so accessors never return null for them.
        subsystem = subsystem == null ? "" : subsystem;
        messageKey = messageKey == null ? "" : messageKey;
        remediation = remediation == null ? "" : remediation;
    }

    /** The owning product namespace, or blank when the key has no prefix. */
    public String namespace() {
        // With no underscore indexOf gives -1, so "BIT" has namespace "", and "ANVIL_REGION_X"
        // gives "ANVIL".
        int separator = key.indexOf('_');
        return separator < 1 ? "" : key.substring(0, separator);
    }
}
