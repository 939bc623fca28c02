/*
 * The book menu renderer of Bukkit, Paper and Folia servers, found by MenuBindingSupport through
 * META-INF/services for the Bukkit platform family: a menu opens as a written book through the
 * server accessor (openBook), or goes out line by line as clickable chat where no book can open.
 */
package io.github.garmerio.rtp.bukkitplatform.menu;

import io.github.garmerio.menu.api.MenuBindingSupport;
import io.github.garmerio.menu.api.MenuRenderer;
import io.github.garmerio.menu.api.MenuRendererProvider;
import io.github.garmerio.server.api.PlatformFamily;
import io.github.garmerio.server.api.ServerAccessor;
import io.github.garmerio.server.api.ServerAccessors;

public final class BukkitBookMenuRendererProvider implements MenuRendererProvider {
    @Override
    public String id() {
        return "book";
    }

    @Override
    public PlatformFamily platformFamily() {
        return PlatformFamily.BUKKIT;
    }

    @Override
    public MenuRenderer create() {
        return (viewer, menu) -> {
            ServerAccessor accessor = ServerAccessors.get();
            if (accessor != null) accessor.renderBookOrChat(viewer, MenuBindingSupport.toBookMenuSpec(menu));
        };
    }
}
