/*
 * Scopes code registration and retirement to one key prefix of a shared BitCodeRegistry. register
 * and retire both reject a non-positive id or a key outside the prefix before building the record
 * and delegating to the registry, so the registry only receives in-namespace codes through this
 * view. Instances are created only within the package.
 */
package io.github.garmerio.bit;

import java.util.Objects;

/** Prefix-scoped view over a [BitCodeRegistry]. */
public final class BitCodeNamespace {

    private final BitCodeRegistry registry;
    private final String prefix;

    BitCodeNamespace(BitCodeRegistry registry, String prefix) {
        this.registry = Objects.requireNonNull(registry, "registry must not be null");
        this.prefix = prefix;
    }

    public String prefix() { return prefix; }
    /**
     * The underscore is required, so prefix "ANVIL" owns "ANVIL_X" and "ANVIL_SUB_X" but not
     * "ANVILX" or "ANVIL".
     */
    public boolean ownsKey(String key) { return key != null && key.startsWith(prefix + "_"); }

    public BitCode register(int id,
                            String key,
                            System.Logger.Level defaultSeverity,
                            BitTier tier,
                            String subsystem,
                            String messageKey,
                            String remediation) {
        // The range and prefix checks run here to name the namespace in the message; the BitCode
        // constructor still enforces the key format and severity.
        if (id < 1 || !ownsKey(key)) {
            throw new IllegalArgumentException(key + " (" + id + ") is outside namespace " + prefix);
        }
        return registry.register(new BitCode(id, key, defaultSeverity, tier, subsystem, messageKey, remediation));
    }

    public RetiredBitCode retire(int id, String key, String since) {
        if (id < 1 || !ownsKey(key)) {
            throw new IllegalArgumentException(key + " (" + id + ") is outside namespace " + prefix);
        }
        // The since value is passed through unchanged; the registry decides what retiring means.
        return registry.retire(new RetiredBitCode(id, key, since));
    }

    /**
     * Renders as the bare prefix.
     */
    @Override public String toString() { return prefix; }
}
