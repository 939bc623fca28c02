/*
 * Contract between ConfigPbit and each config check. The hub calls check to collect findings and
 * uses id for duplicate detection and component names. It asks owns when deciding whether a YAML
 * failure in a file is an error.
 */
package io.github.garmerio.rtp.common.bit.config;

import io.github.garmerio.bit.BitFinding;

import java.util.List;

/**
 * One config-subsystem PBIT component: a function from an immutable
 * {@link ConfigSnapshot} to {@link BitFinding BitFindings}.
 */
public interface ConfigOwnerCheck {

    /** Stable identifier of the check. */
    String id();

    /** Evaluates the snapshot; a runtime exception is reported by ConfigPbit.run as COMPONENT_THROWN. */
    List<BitFinding> check(ConfigSnapshot snapshot, ConfigEnvironment environment);

    /**
     * Whether this check owns the snapshot-relative path. Default {@code false}.
     */
    default boolean owns(final String relativePath) {
        return false;
    }
}
