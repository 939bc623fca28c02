/*
 * Chunky's world borders (the ChunkyBorder add-on), reached through its API by reflection so the
 * plug-in runs without it. loadChunky hooks the add-on when it is enabled and reads which worlds
 * have a border; without it, the hook is skipped.
 */
package io.github.garmerio.rtp.bukkit.tools.softdepends;

import io.github.garmerio.rtp.common.RTP;

import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** ChunkyBorder hook. */
public final class ChunkyBorderChecker {
    private ChunkyBorderChecker() {
    }

    public static void loadChunky() {
        Plugin chunkyBorder = Bukkit.getPluginManager().getPlugin("ChunkyBorder");
        if (chunkyBorder == null || !chunkyBorder.isEnabled()) {
            RTP.log(Level.FINE, "[RTP] ChunkyBorder not present -- border hook skipped");
            return;
        }
        try {
            Object borders = chunkyBorder.getClass().getMethod("getBorders").invoke(chunkyBorder);
            RTP.log(Level.INFO, "[RTP] ChunkyBorder hooked; borders in " + (borders instanceof Map<?, ?> m ? m.keySet() : "[]"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            RTP.log(Level.WARNING, "[RTP] ChunkyBorder present but its borders could not be read: " + e);
        }
    }
}
