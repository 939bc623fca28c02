/*
 * Non-instantiable static wrapper that forwards palette identifier reconciliation to
 * PaletteIdentifierNormalizer. Each method delegates directly, so results follow that class,
 * except that matches answers false on its own for a null or empty set.
 */
package io.github.garmerio.rtp.common.anvil;

import io.github.garmerio.anvil.PaletteIdentifierNormalizer;

import java.util.Collection;
import java.util.Set;

/**
 * Deprecated bridge to {@link PaletteIdentifierNormalizer}. New code should
 * call {@link PaletteIdentifierNormalizer#normalize(String)} directly.
 */
@Deprecated
public final class PaletteNormalizer {

    /**
     * The private constructor keeps the class static-only.
     */
    private PaletteNormalizer() { }

    /** Reconcile a single raw palette identifier. */
    public static String reconcile(String raw) {
        return PaletteIdentifierNormalizer.normalize(raw);
    }

    /** Reconcile a collection of palette identifiers. */
    public static Set<String> reconcileAll(Collection<String> raw) {
        return PaletteIdentifierNormalizer.normalizeAll(raw);
    }

    /** True iff {@code rawPaletteId} reconciles to any element of {@code reconciledUnsafe}. */
    public static boolean matches(String rawPaletteId, Set<String> reconciledUnsafe) {
        // A null or empty set returns false before delegating, so rawPaletteId is not examined and
        // the normalizer never sees either case.
        if (reconciledUnsafe == null || reconciledUnsafe.isEmpty()) return false;
        return PaletteIdentifierNormalizer.matches(rawPaletteId, reconciledUnsafe);
    }
}
