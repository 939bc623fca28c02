/*
 * Static form of the palette identifier rule the server accessors use by default
 * (PaletteTagAccessor.reconcilePaletteIdentifier): trim, drop everything up to the first colon and
 * upper-case the rest, so "minecraft:wheat", "wheat" and "WHEAT" all become "WHEAT". Used where no
 * server accessor is installed, so stored unsafe sets and probed block ids meet in one form.
 */
package io.github.garmerio.anvil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Normalizes block and biome identifiers for set lookups.
 */
public final class PaletteIdentifierNormalizer {
    private PaletteIdentifierNormalizer() {
    }

    /** Null stays null; blank input gives "". */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        int colon = trimmed.indexOf(':');
        return (colon < 0 ? trimmed : trimmed.substring(colon + 1)).toUpperCase(Locale.ROOT);
    }

    /** Normalized entries in first-seen order, without nulls and empty results. */
    public static Set<String> normalizeAll(Collection<String> raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptySet();
        Set<String> out = new LinkedHashSet<>(raw.size());
        for (String s : raw) {
            String n = normalize(s);
            if (n != null && !n.isEmpty()) out.add(n);
        }
        return Collections.unmodifiableSet(out);
    }

    /** True when rawPaletteId normalizes to a member of an already normalized set. */
    public static boolean matches(String rawPaletteId, Set<String> normalized) {
        String n = normalize(rawPaletteId);
        return n != null && !n.isEmpty() && normalized != null && normalized.contains(n);
    }
}
