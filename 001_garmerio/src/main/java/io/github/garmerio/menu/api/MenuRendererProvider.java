/*
 * Lets a platform plug in its menu renderer: a provider names itself by id, builds renderer
 * instances on request and may declare its platform family.
 */
package io.github.garmerio.menu.api;

import io.github.garmerio.server.api.PlatformFamily;

import org.jetbrains.annotations.Nullable;

/**
 * Service-provider contract for platform {@link MenuRenderer}s.
 */
public interface MenuRendererProvider {

    /**
     * Stable provider id (e.g. {@code "spigot"}).
     */
    String id();

    /**
     * Create a renderer instance.
     */
    MenuRenderer create();

    /**
     * Optional; return the platform's family, or {@code null} when the
     * provider does not declare one.
     */
    default @Nullable PlatformFamily platformFamily() {
        return null;
    }
}
