/*
 * The map side of the plug-in's lifecycle. fireDisable runs on disable: every map feed registered
 * in WorldBlockFeedRegistry is dropped, so no map front-end keeps serving a feed of a stopped
 * plug-in.
 */
package io.github.garmerio.rtp.common.commands.maps;

import io.github.garmerio.mapsapi.world3d.WorldBlockFeedRegistry;

public final class MapDispatch {
    private MapDispatch() {
    }

    public static void fireDisable() {
        WorldBlockFeedRegistry.clear();
    }
}
