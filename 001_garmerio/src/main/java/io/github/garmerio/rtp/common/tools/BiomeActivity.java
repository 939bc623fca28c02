/*
 * Counts how often online players are seen in each biome. record adds one sighting of a biome;
 * sample reads the biome under each player where that player lives (the player's own thread on
 * region-threaded servers) and records it. Players without a location or world are skipped.
 */
package io.github.garmerio.rtp.common.tools;

import io.github.garmerio.rtp.api.entity.RTPPlayer;
import io.github.garmerio.rtp.api.scheduling.RTPScheduler;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.common.tasks.RTPRunnable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Biome sightings of online players. */
public final class BiomeActivity {
    private final Map<String, LongAdder> sightings = new ConcurrentHashMap<>();

    public void record(String biome) {
        if (biome == null || biome.isEmpty()) return;
        sightings.computeIfAbsent(biome, k -> new LongAdder()).increment();
    }

    public void sample(List<RTPPlayer> players) {
        RTPScheduler scheduler = RTPRuntime.scheduler();
        for (RTPPlayer player : players) {
            RTPRunnable read = new RTPRunnable() {
                @Override
                public void run() {
                    RTPLocation at = player.getLocation();
                    if (at != null && at.world() != null) record(at.world().getBiome(at.x(), at.y(), at.z()));
                }
            };
            if (scheduler == null) read.run();
            else scheduler.runTaskForPlayer(player, read, 0L);
        }
    }
}
