/*
 * Combat-tag plug-ins RTP defers to. setup hooks the first one that is enabled (CombatLogX,
 * PvPManager, CombatTagPlus, DeluxeCombat); with none, the native tracker (OnPlayerCombatTag:
 * a hit between players cancels their pending teleports) stays in use.
 */
package io.github.garmerio.rtp.bukkit.tools.softdepends.pvp;

import io.github.garmerio.rtp.common.RTP;

import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** Combat-tag plug-in detection. */
public final class PvPIntegrations {
    static final List<String> KNOWN = List.of("CombatLogX", "PvPManager", "CombatTagPlus", "DeluxeCombat");

    private static volatile String hooked;

    private PvPIntegrations() {
    }

    public static void setup(JavaPlugin plugin) {
        hooked = null;
        for (String name : KNOWN) {
            Plugin other = plugin.getServer().getPluginManager().getPlugin(name);
            if (other != null && other.isEnabled()) {
                hooked = name;
                break;
            }
        }
        RTP.log(Level.INFO, "[RTP] combat tags: " + (hooked == null ? "no combat plug-in -- native PvP tracker" : "hooked " + hooked));
    }

    /** The combat-tag plug-in hooked, or null while the native tracker is in use. */
    public static String hooked() {
        return hooked;
    }
}
