/*
 * Service-loaded factory for platform-specific anvil openers. MenuBindingSupport filters providers
 * by platformFamily and keeps the first opener that create returns non-null.
 */
package io.github.garmerio.menu.api;

import io.github.garmerio.server.api.PlatformFamily;

import org.jetbrains.annotations.Nullable;

/**
 * Factory for platform-specific {@link AnvilInputOpener} instances. Discovered via
 * {@link java.util.ServiceLoader}; the first opener whose {@link #platformFamily()}
 * matches the running server is used.
 */
public interface AnvilInputOpenerProvider {
    /** Build a new opener. */
    AnvilInputOpener create();

    /**
     * Platform this opener targets, or {@code null} if it is platform-agnostic.
     */
    default @Nullable PlatformFamily platformFamily() {
        // Null counts as a match for any running platform in MenuBindingSupport.matchesPlatform.
        return null;
    }
}
