package io.github.garmerio.menu.api;

import java.util.UUID;

/**
 * Platform renderer that turns a {@link MenuDescriptor} into a visible
 * menu for a single viewer.
 */
@FunctionalInterface
public interface MenuRenderer {
    /**
     * Render the given descriptor to the given viewer.
     *
     * @param viewer     UUID of the player.
     * @param descriptor descriptor to render.
     */
    void render(UUID viewer, MenuDescriptor descriptor);
}
