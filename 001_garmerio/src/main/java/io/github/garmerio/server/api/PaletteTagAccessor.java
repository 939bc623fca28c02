/*
 * The material and block-tag defaults return empty collections, and rebuilding the snapshot does
 * nothing by default. reconcilePaletteIdentifier is the one normaliser, and both the set builder
 * and the matcher go through it, so a stored set and a probed identifier are always compared in
 * the same form.
 */
package io.github.garmerio.server.api;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface PaletteTagAccessor {
    default Set<String> materials() {
        return Collections.emptySet();
    }

    default Map<String, Set<String>> blockTagSnapshot() {
        return Collections.emptyMap();
    }

    default void rebuildBlockTagSnapshot() {
        // no-op
    }

    /**
     * Reconcile a raw palette identifier into the canonical lookup form.
     *
     * <p>The helper removes the bare-{@code WHEAT} ↔ namespaced
     * {@code minecraft:wheat} mismatch by stripping the namespace
     * prefix and uppercasing whatever remains. Callers may then compare
     * the reconciled value against any equally-reconciled set.
     */
    default String reconcilePaletteIdentifier(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        // Input made only of whitespace gives the empty string rather than null.
        if (trimmed.isEmpty()) return "";
        // Only the first colon splits. For example, "minecraft:wheat" has its colon at index 9 and
        // yields "WHEAT", bare "wheat" also yields "WHEAT", and "a:b:c" yields "B:C". Locale.ROOT
        // keeps case mapping the same in every default locale.
        int colon = trimmed.indexOf(':');
        String path = colon < 0 ? trimmed : trimmed.substring(colon + 1);
        return path.toUpperCase(Locale.ROOT);
    }

    /**
     * Reconcile a raw palette collection into the canonical lookup form
     * via {@link #reconcilePaletteIdentifier(String)}, skipping nulls
     * and empty entries.
     */
    default Set<String> reconcilePaletteIdentifiers(Collection<String> raw) {
        if (raw == null || raw.isEmpty()) return Collections.emptySet();
        // LinkedHashSet keeps first-seen order and merges entries that normalise alike, so "wheat"
        // and "minecraft:WHEAT" become one "WHEAT". An entry such as ":" normalises to empty and
        // is dropped.
        Set<String> out = new LinkedHashSet<>(raw.size());
        for (String s : raw) {
            if (s == null) continue;
            String n = reconcilePaletteIdentifier(s);
            if (n != null && !n.isEmpty()) out.add(n);
        }
        return Collections.unmodifiableSet(out);
    }

    /**
     * Decide whether a (potentially mismatched-format) raw palette
     * identifier is a member of an already-reconciled palette set.
     */
    default boolean matchesPaletteIdentifier(String rawPaletteId, Set<String> reconciledUnsafe) {
        // Only the probe is normalised here. The set must already have been built by
        // reconcilePaletteIdentifiers, or its raw entries will not match.
        if (reconciledUnsafe == null || reconciledUnsafe.isEmpty()) return false;
        String n = reconcilePaletteIdentifier(rawPaletteId);
        return n != null && !n.isEmpty() && reconciledUnsafe.contains(n);
    }
}
