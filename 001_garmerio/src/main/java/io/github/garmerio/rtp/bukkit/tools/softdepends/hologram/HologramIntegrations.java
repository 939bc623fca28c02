/*
 * Hologram plug-ins RTP can show its texts with. setup hooks the first one that is enabled
 * (DecentHolograms, FancyHolograms, HolographicDisplays); with none, the virtual fallback (texts
 * sent as messages) stays in use.
 */
package io.github.garmerio.rtp.bukkit.tools.softdepends.hologram;

import io.github.garmerio.rtp.common.RTP;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Hologram plug-in detection. */
public final class HologramIntegrations {
    static final List<String> KNOWN = List.of("DecentHolograms", "FancyHolograms", "HolographicDisplays");

    private HologramIntegrations() {
    }

    public static void setup(JavaPlugin plugin) {
        String hooked = null;
        for (String name : KNOWN) {
            Plugin other = plugin.getServer().getPluginManager().getPlugin(name);
            if (other != null && other.isEnabled()) {
                hooked = name;
                break;
            }
        }
        RTP.log(Level.INFO, "[RTP] holograms: " + (hooked == null ? "no hologram plug-in -- virtual fallback" : "hooked " + hooked));
    }
}
