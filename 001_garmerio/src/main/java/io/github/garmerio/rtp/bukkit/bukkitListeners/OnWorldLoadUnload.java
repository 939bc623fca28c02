/*
 * Worlds coming and going. A loaded world is wrapped for the core; when its region folder holds
 * .lca region files, the Paper LCA storage hook attaches to it. Every region is then asked for its
 * world again, so a region written for a world that was missing, or falling back to the first
 * world ("[0]"), binds to what is loaded now. An unloading world gives back the chunk tickets the
 * core holds in it and its LCA session is flushed and closed; closeLcaStorage closes the sessions
 * left when the plug-in is disabled. rebindFallbackRegionsForAllLoadedWorlds does the load steps
 * for the worlds loaded before this listener was registered.
 */
package io.github.garmerio.rtp.bukkit.bukkitListeners;

import io.github.garmerio.anvil.RegionFileResolver;
import io.github.garmerio.anvil.RegionFormatDetector;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.bukkitplatform.world.BukkitRegionPaths;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.selection.ActiveSelection;
import io.github.garmerio.rtp.common.selection.region.Region;
import io.github.garmerio.rtp.paper.storage.PaperLcaRegionFileHook;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.event.world.WorldUnloadEvent;

public final class OnWorldLoadUnload implements Listener {
    private static PaperLcaRegionFileHook lcaHook;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldLoad(WorldLoadEvent event) {
        bind(event.getWorld());
        rebindRegions();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldUnload(WorldUnloadEvent event) {
        World world = event.getWorld();
        RTPWorld<?> wrapped = RTPRuntime.serverAccessor().getRTPWorld(world.getUID());
        if (wrapped != null) wrapped.forgetChunks();
        synchronized (OnWorldLoadUnload.class) {
            if (lcaHook == null) return;
            try {
                try {
                    lcaHook.flushWorld(world);
                } finally {
                    lcaHook.detachWorld(world);
                }
            } catch (IOException e) {
                RTP.log(Level.WARNING, "[RTP] closing the LCA storage of " + world.getName() + " failed: " + e.getMessage());
            }
        }
    }

    /** Closes the LCA storage sessions still open (the plug-in is disabled). */
    public static synchronized void closeLcaStorage() {
        if (lcaHook == null) return;
        RTP.log(Level.FINE, "[RTP] closing the LCA storage of " + lcaHook.attachedWorldCount() + " world(s)");
        try {
            lcaHook.close();
        } catch (IOException e) {
            RTP.log(Level.WARNING, "[RTP] closing the LCA storage failed: " + e.getMessage());
        }
        lcaHook = null;
    }

    public static void rebindFallbackRegionsForAllLoadedWorlds() {
        for (World world : Bukkit.getWorlds()) bind(world);
        rebindRegions();
    }

    private static void bind(World world) {
        RTPRuntime.serverAccessor().getRTPWorld(world.getUID());
        Path regionDir = RegionFileResolver.regionDirectoryFor(world.getWorldFolder().toPath(), BukkitRegionPaths.dimensionRegionSubpath(world));
        if (RegionFormatDetector.INSTANCE.detectProfile(regionDir).primaryFormat() != RegionFormatDetector.PrimaryFormat.LCA) return;
        synchronized (OnWorldLoadUnload.class) {
            if (lcaHook == null) lcaHook = new PaperLcaRegionFileHook();
            lcaHook.attachWorld(world);
        }
        RTP.log(Level.INFO, "[RTP] world " + world.getName() + " stores .lca region files; LCA storage attached");
    }

    private static void rebindRegions() {
        if (ActiveSelection.get() == null) return;
        for (Region region : ActiveSelection.get().permRegionLookup.values()) {
            RTPWorld<?> world = region.getWorld();
            RTP.log(Level.FINE, "[RTP] region " + region.name + " -> world " + (world == null ? "(not loaded)" : world.name()));
        }
    }
}
