/*
 * The landings a region holds ready. keptLocations keep their chunks loaded (up to cacheCap, plus
 * the login reserve once enabled); unkeptLocations are safe columns whose chunks were let go;
 * backlogLocations (only with a backlog cap) hold more of those. Per-player queues hold landings
 * set aside for one player, used before any other. poll takes the best landing at hand for a
 * player.
 */
package io.github.garmerio.rtp.common.selection.region;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RegionQueueManager {
    public volatile LockFreeLocationBuffer keptLocations;
    public final Queue<RTPLocation> unkeptLocations = new ConcurrentLinkedQueue<>();
    public final Queue<RTPLocation> backlogLocations;
    private final Map<UUID, Queue<RTPLocation>> perPlayer = new ConcurrentHashMap<>();
    private final RegionSettings settings;
    private volatile int loginCacheCap;

    public RegionQueueManager(RegionSettings settings) {
        this.settings = settings;
        keptLocations = new LockFreeLocationBuffer(settings.cacheCap());
        backlogLocations = settings.backlogCacheCap() > 0 ? new ConcurrentLinkedQueue<>() : null;
    }

    public Collection<Queue<RTPLocation>> getPerPlayerQueues() {
        return perPlayer.values();
    }

    /** Room for {@code cap} more kept landings, held for players who join. */
    public synchronized void enableLoginCache(int cap) {
        if (cap <= loginCacheCap) return;
        loginCacheCap = cap;
        LockFreeLocationBuffer old = keptLocations;
        LockFreeLocationBuffer grown = new LockFreeLocationBuffer(settings.cacheCap() + cap);
        keptLocations = grown;
        for (RTPLocation location; (location = old.poll()) != null; ) grown.offer(location);
    }

    /** Stores a prepared landing: kept while there is room, else its chunks are let go and it waits unkept. */
    public synchronized void store(RTPLocation location) {
        if (location.reservation() != null && keptLocations.offer(location)) return;
        if (location.reservation() != null) location.reservation().close();
        RTPLocation unkept = new RTPLocation(location.world(), location.coords(), location.y(), null);
        if (unkeptLocations.size() < Math.max(1, settings.cacheCap())) unkeptLocations.offer(unkept);
        else if (backlogLocations != null && backlogLocations.size() < settings.backlogCacheCap()) backlogLocations.offer(unkept);
    }

    /** The player's own landing, else a kept one, else an unkept one, else one from the backlog; null when none. */
    public RTPLocation poll(UUID playerId) {
        Queue<RTPLocation> own = playerId == null ? null : perPlayer.get(playerId);
        RTPLocation location = own == null ? null : own.poll();
        if (own != null && own.isEmpty()) perPlayer.remove(playerId, own);
        if (location == null) location = keptLocations.poll();
        if (location == null) location = unkeptLocations.poll();
        if (location == null && backlogLocations != null) location = backlogLocations.poll();
        return location;
    }

    /** Lets go of every held landing's chunks (on stop). */
    public void clear() {
        for (RTPLocation location; (location = keptLocations.poll()) != null; ) {
            if (location.reservation() != null) location.reservation().close();
        }
        for (Queue<RTPLocation> queue : perPlayer.values()) {
            for (RTPLocation location; (location = queue.poll()) != null; ) {
                if (location.reservation() != null) location.reservation().close();
            }
        }
        perPlayer.clear();
        unkeptLocations.clear();
        if (backlogLocations != null) backlogLocations.clear();
    }
}
