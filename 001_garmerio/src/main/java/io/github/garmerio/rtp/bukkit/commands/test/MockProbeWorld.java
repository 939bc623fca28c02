/*
 * Resolves a region name to the world behind it through the active selection, and builds a fixed
 * location in a given world; both helpers are static and share no state.
 */
package io.github.garmerio.rtp.bukkit.commands.test;

import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.SelectionAPI;
import io.github.garmerio.rtp.common.selection.region.Region;

import org.jetbrains.annotations.Nullable;

final class MockProbeWorld {
    static final String DEFAULT_REGION = "default";

    private MockProbeWorld() {}

    @Nullable
    static RTPWorld<?> resolve(String regionName) {
        SelectionAPI selection = ActiveSelection.get();
        // A missing selection and an unknown region name both give null rather than an exception.
        Region region = selection == null ? null : selection.getRegion(regionName);
        return region == null ? null : region.getWorld();
    }

    static RTPLocation spawn(RTPWorld<?> world) {
        // The point is always x 0, y 64, z 0, whatever the world.
        return new RTPLocation(world, 0, 64, 0);
    }
}
