/*
 * Boss bars shown to one player each, keyed by player and bar id. show creates the bar the first
 * time and updates its title, colour and progress after that; clear removes one bar from its
 * player. A player's bars are kept until cleared.
 */
package io.github.garmerio.rtp.bukkitplatform.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** Per-player boss bars. */
public final class PersonalBossBars {
    private static final Map<UUID, Map<String, BossBar>> BARS = new ConcurrentHashMap<>();

    private PersonalBossBars() {
    }

    public static void show(Player player, String barId, String title, BarColor color, double progress) {
        if (player == null || barId == null) return;
        BossBar bar = BARS.computeIfAbsent(player.getUniqueId(), k -> new ConcurrentHashMap<>())
                .computeIfAbsent(barId, k -> Bukkit.createBossBar(title, color, BarStyle.SOLID));
        bar.setTitle(title);
        bar.setColor(color);
        bar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
        if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
        bar.setVisible(true);
    }

    public static void clear(UUID playerId, String barId) {
        if (playerId == null || barId == null) return;
        Map<String, BossBar> bars = BARS.get(playerId);
        if (bars == null) return;
        BossBar bar = bars.remove(barId);
        if (bar != null) bar.removeAll();
        if (bars.isEmpty()) BARS.remove(playerId, bars);
    }
}
