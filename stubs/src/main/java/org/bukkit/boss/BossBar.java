/* Stand-in for Bukkit's org.bukkit.boss.BossBar (host API for building and running the plug-in without a server):
 * a bar shown to a set of players; the stand-in server prints when a player gets or loses it and when its title
 * changes ("[bossbar Name] + title", "- title"). */
package org.bukkit.boss;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import stubs.bukkit.Chat;

/**
 * Bukkit's BossBar is an interface obtained from Bukkit.createBossBar; here it is a class built
 * directly.
 */
public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Set<BarFlag> flags = EnumSet.noneOf(BarFlag.class);
    private volatile String title;
    private volatile BarColor color;
    private volatile BarStyle style;
    private volatile double progress = 1.0;
    private volatile boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        this.flags.addAll(List.of(flags));
    }

    /**
     * The bar exists only as printed lines: nothing reaches a client, and colour, style, progress
     * and flags never show.
     */
    private void show(Player p, String sign) {
        if (visible && p.isOnline()) Bukkit.getServer().print("[bossbar " + p.getName() + "] " + sign + Chat.plain(title));
    }

    public void setTitle(String title) {
        boolean changed = !java.util.Objects.equals(this.title, title);
        this.title = title;
        if (changed) for (Player p : players) show(p, "");
    }

    public void setColor(BarColor color) { this.color = color; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player, "+ ");
        }
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) show(player, "- ");
    }

    public void removeAll() { for (Player p : players) removePlayer(p); }

    public List<Player> getPlayers() { return List.copyOf(players); }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        if (!visible) for (Player p : players) show(p, "- ");
        this.visible = visible;
        if (visible) for (Player p : players) show(p, "+ ");
    }
}
