/*
 * Normalizes a selector into a kind plus a trimmed, lower-case value, and parses the text form
 * into one.
 */
package io.github.garmerio.bit;

import java.util.Locale;
import java.util.Objects;

/** Parsed BIT component-selector grammar; core rejects only malformed selectors. */
public record BitSelector(BitSelector.Kind kind, String value) {
	public enum Kind { ALL, TIER, SUBSYSTEM, COMPONENT }

	public BitSelector {
		Objects.requireNonNull(kind, "kind must not be null");
		// Null becomes empty so the blank check below rejects it; ALL always stores "all".
		value = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (kind == Kind.ALL) value = "all";
		// Tier values are checked against BitTier, so "Cbit" is stored as "cbit" and an unknown
		// name throws IllegalArgumentException.
		if (kind == Kind.TIER) value = BitTier.valueOf(value.toUpperCase(Locale.ROOT)).name().toLowerCase(Locale.ROOT);
		if (value.isEmpty()) throw new IllegalArgumentException("selector value must not be blank");
	}

	/** Parses all, tier:&lt;name&gt;, subsystem:&lt;value&gt;, or a component id. */
	public static BitSelector parse(String selector) {
		if (selector == null || selector.isBlank())
			throw new IllegalArgumentException("selector must not be blank");
		String trimmed = selector.trim();
		// Checked first and without regard to case, so a component whose id is "all" cannot be
		// selected by text.
		if (trimmed.equalsIgnoreCase("all")) return new BitSelector(Kind.ALL, "all");
		// Prefix checks ignore case: "TIER: pbit" gives a TIER selector with value "pbit";
		// "subsystem:" with nothing after it fails the blank check.
		if (trimmed.regionMatches(true, 0, "tier:", 0, 5)) {
			String tier = trimmed.substring(5).trim();
			try {
				return new BitSelector(Kind.TIER, BitTier.valueOf(tier.toUpperCase(Locale.ROOT)).name());
			} catch (IllegalArgumentException unknown) {
				throw new IllegalArgumentException("unknown BIT tier: " + tier, unknown);
			}
		}
		if (trimmed.regionMatches(true, 0, "subsystem:", 0, 10))
			return new BitSelector(Kind.SUBSYSTEM, trimmed.substring(10));
		return new BitSelector(Kind.COMPONENT, trimmed);
	}

	/** Returns the tier only for a tier selector. */
	public BitTier tier() {
		return kind == Kind.TIER ? BitTier.valueOf(value.toUpperCase(Locale.ROOT)) : null;
	}
}
