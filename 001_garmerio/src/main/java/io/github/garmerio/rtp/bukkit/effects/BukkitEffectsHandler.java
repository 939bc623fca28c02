/*
 * The Bukkit plug-in's side of the effect groups of definitions/effects: the platform-neutral
 * EffectGroups reads them and runs them. setupEffects logs where the groups come from; fire runs
 * the groups of a stage on a Bukkit player through its RTP player.
 */
package io.github.garmerio.rtp.bukkit.effects;

import io.github.garmerio.effectsapi.common.EffectStage;
import io.github.garmerio.rtp.api.server.RTPServerAccessor;
import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.effects.EffectGroups;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Effect groups of the Bukkit plug-in. */
public final class BukkitEffectsHandler {
    private BukkitEffectsHandler() {
    }

    public static void setupEffects(JavaPlugin plugin) {
        RTP.log(Level.FINE, "[RTP] effect groups of " + plugin.getName() + " are read from definitions/effects");
    }

    /** Runs the effects of every group of {@code stage} that applies to the player. */
    public static void fire(EffectStage stage, Player player) {
        RTPServerAccessor accessor = RTPRuntime.serverAccessor();
        if (player == null || accessor == null) return;
        EffectGroups.run(stage, accessor.getPlayer(player.getUniqueId()));
    }
}
