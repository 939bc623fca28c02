/*
 * Binds the effects runtime to the Bukkit plug-in that owns it. init keeps the plug-in, under which
 * effects that must touch a player, a world or the server are scheduled (on Folia the player's
 * entity scheduler, the location's region or the global region; the main thread elsewhere), and
 * starts the GLIDE keep-alive tick
 * every server tick. A second init with the same plug-in changes nothing, so the keep-alive ticks
 * once per tick; a new plug-in object (a re-enable) binds again.
 */
package io.github.garmerio.effectsapi;

import io.github.garmerio.effectsapi.common.effects.GlideKeepAlive;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Bukkit effects runtime. */
public final class EffectsAPI {
    private static volatile Plugin plugin;

    private EffectsAPI() {
    }

    public static synchronized void init(Plugin owner) {
        if (owner == null || owner == plugin) return;
        plugin = owner;
        if (isFolia()) {
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(owner, t -> GlideKeepAlive.tick(), 1L, 1L);
        } else {
            Bukkit.getScheduler().runTaskTimer(owner, GlideKeepAlive::tick, 1L, 1L);
        }
    }

    /** Runs the action where the player's state may be changed: inline when already there. */
    public static void runFor(Player player, Runnable action) {
        Plugin owner = plugin;
        if (owner == null || !owner.isEnabled()) {
            action.run();
        } else if (isFolia()) {
            player.getScheduler().run(owner, t -> action.run(), null);
        } else if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(owner, action);
        }
    }

    /** Runs the action on the server's main thread (Folia: the global region). */
    public static void runGlobal(Runnable action) {
        Plugin owner = plugin;
        if (owner == null || !owner.isEnabled() || Bukkit.isPrimaryThread()) {
            action.run();
        } else if (isFolia()) {
            Bukkit.getGlobalRegionScheduler().execute(owner, action);
        } else {
            Bukkit.getScheduler().runTask(owner, action);
        }
    }

    /** Runs the action where the location's blocks and entities may be changed. */
    public static void runAt(Location location, Runnable action) {
        Plugin owner = plugin;
        if (owner == null || !owner.isEnabled()) {
            action.run();
        } else if (isFolia()) {
            Bukkit.getRegionScheduler().execute(owner, location, action);
        } else if (Bukkit.isPrimaryThread()) {
            action.run();
        } else {
            Bukkit.getScheduler().runTask(owner, action);
        }
    }

    static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
