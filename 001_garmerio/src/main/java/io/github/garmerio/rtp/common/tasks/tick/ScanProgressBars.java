/*
 * The scan progress bars shown to players: a player who was shown the bar of a region's scan
 * (show) sees it move as the scan goes on (update, from the scan task) until clear takes every bar
 * down (on disable).
 */
package io.github.garmerio.rtp.common.tasks.tick;

import io.github.garmerio.rtp.api.entity.RTPPlayer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ScanProgressBars {
    /** Players shown each region's bar, by region name. */
    private static final Map<String, Set<RTPPlayer>> SHOWN = new ConcurrentHashMap<>();

    private ScanProgressBars() {
    }

    private static String barId(String region) {
        return "rtp-scan-" + region;
    }

    /** Shows the scan of {@code region} at {@code progress} (0..1) to the player from now on. */
    public static void show(RTPPlayer player, String region, double progress) {
        SHOWN.computeIfAbsent(region, k -> ConcurrentHashMap.newKeySet()).add(player);
        player.showProgressBar(barId(region), "Scanning " + region, progress);
    }

    /** Moves the bar of {@code region} for every player it is shown to. */
    public static void update(String region, double progress) {
        Set<RTPPlayer> players = SHOWN.get(region);
        if (players == null) return;
        for (RTPPlayer player : players) player.showProgressBar(barId(region), "Scanning " + region, progress);
    }

    public static void clear() {
        SHOWN.forEach((region, players) -> players.forEach(p -> p.clearProgressBar(barId(region))));
        SHOWN.clear();
    }
}
