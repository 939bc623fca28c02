/*
 * Runs a set of ConfigConstraint objects against a snapshot and concatenates their findings in
 * constraint order. An instance holds a fixed, immutable copy, and the static evaluate applies the
 * same loop to any collection.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitFinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Evaluates a fixed set of config constraints against a snapshot. */
public final class GenericConstraintCheck {
    private final List<ConfigConstraint> constraints;

    public GenericConstraintCheck(Collection<ConfigConstraint> constraints) {
        Objects.requireNonNull(constraints, "constraints");
        // List.copyOf rejects null elements and makes later changes to the caller's collection
        // invisible here.
        this.constraints = List.copyOf(constraints);
    }

    public static GenericConstraintCheck of(Collection<ConfigConstraint> constraints) {
        return new GenericConstraintCheck(constraints);
    }

    public static GenericConstraintCheck of(ConfigConstraint... constraints) {
        Objects.requireNonNull(constraints, "constraints");
        return new GenericConstraintCheck(List.of(constraints));
    }

    public List<ConfigConstraint> constraints() {
        return constraints;
    }

    public List<BitFinding> evaluate(ConfigSnapshot snapshot) {
        return evaluate(snapshot, constraints);
    }

    public static List<BitFinding> evaluate(ConfigSnapshot snapshot, Collection<ConfigConstraint> constraints) {
        // A null collection throws even when the snapshot is null, because it is checked first.
        Objects.requireNonNull(constraints, "constraints");
        List<BitFinding> findings = new ArrayList<>();
        if (snapshot == null) return findings;
        for (ConfigConstraint constraint : constraints) {
            // Null entries can only reach this loop through the static overload, since instances
            // hold a null-free copy.
            if (constraint == null) continue;
            findings.addAll(constraint.evaluate(snapshot));
        }
        return findings;
    }
}
