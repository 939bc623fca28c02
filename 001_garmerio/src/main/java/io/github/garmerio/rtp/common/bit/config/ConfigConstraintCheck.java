/*
 * Plugs the region and action ordering rules into config PBIT under the id "constraints". Each run
 * rebuilds the combined rule list and hands it, with the snapshot, to GenericConstraintCheck. The
 * check ignores the environment and keeps the default owns, so it never changes whether a file
 * counts as RTP-owned.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitFinding;
import io.github.garmerio.rtp.common.action.ActionConfigConstraints;
import io.github.garmerio.rtp.common.selection.region.RegionConfigConstraints;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic config PBIT check that enforces cross-key numeric ordering constraints
 * (see {@link ConfigConstraint}); region and action constraints are gathered into
 * one table here.
 */
public final class ConfigConstraintCheck implements ConfigOwnerCheck {

    /** Shared instance; owns nothing. */
    public static final ConfigConstraintCheck INSTANCE = new ConfigConstraintCheck();

    private ConfigConstraintCheck() {
    }

    /** All region and action constraints. */
    public static List<ConfigConstraint> constraints() {
        // Region rules come before action rules. The list is rebuilt on every call and returned
        // unmodifiable.
        final var all = new ArrayList<>(RegionConfigConstraints.CONSTRAINTS);
        all.addAll(ActionConfigConstraints.CONSTRAINTS);
        return List.copyOf(all);
    }

    @Override
    public String id() {
        return "constraints";
    }

    @Override
    public List<BitFinding> check(final ConfigSnapshot snapshot, final ConfigEnvironment environment) {
        return GenericConstraintCheck.evaluate(snapshot, constraints());
    }
}
