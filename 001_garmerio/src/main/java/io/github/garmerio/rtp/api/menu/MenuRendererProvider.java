/*
 * Narrows the library's provider so that create returns this package's MenuRenderer, and by
 * default declares no platform family by returning null.
 */
package io.github.garmerio.rtp.api.menu;

import io.github.garmerio.server.api.PlatformFamily;

import org.jetbrains.annotations.Nullable;

/**
 * Renderer provider SPI that supplies {@link MenuRenderer} instances.
 */
public interface MenuRendererProvider extends io.github.garmerio.menu.api.MenuRendererProvider {
    @Override
    String id();

    @Override
    MenuRenderer create();

    @Override
    @Nullable
    default PlatformFamily platformFamily() {
        return null;
    }
}
