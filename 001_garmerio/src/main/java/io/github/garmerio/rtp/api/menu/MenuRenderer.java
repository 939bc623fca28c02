/*
 * Bridges the model-based renderer and the library's descriptor-based renderer in both directions.
 * Descriptors are converted to a MenuModel before the abstract render, and fromDescriptorRenderer
 * converts models back to descriptors.
 */
package io.github.garmerio.rtp.api.menu;

import io.github.garmerio.menu.api.MenuDescriptor;

import java.util.Objects;
import java.util.UUID;

/**
 * Renderer SPI.
 *
 * <p>Implementations render a {@link MenuModel} for a player.
 */
@FunctionalInterface
public interface MenuRenderer extends io.github.garmerio.menu.api.MenuRenderer {
    void render(UUID playerId, MenuModel menu);

    @Override
    default void render(UUID playerId, MenuDescriptor menu) {
        render(playerId, MenuModel.fromMenuDescriptor(menu));
    }

    /**
     * Adapt a descriptor-based renderer into the model-based renderer SPI.
     */
    static MenuRenderer fromDescriptorRenderer(io.github.garmerio.menu.api.MenuRenderer delegate) {
        Objects.requireNonNull(delegate, "delegate");
        // A null model fails here with the message model, before the delegate is ever called.
        return (playerId, menu) -> delegate.render(playerId, Objects.requireNonNull(menu, "model").toMenuDescriptor());
    }
}
