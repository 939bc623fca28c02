/*
 * Scans a snapshot of NetworkStatusCache and asks NetworkRequestQueue to cancel, with reason
 * TTL_EXPIRED, each non-terminal entry whose last update is at least ttlMs old by the injected
 * clock. The inFlight map keeps a player from getting a second cancel while one is pending. The
 * mark is released when the cancel future completes or when the call throws. start schedules
 * sweepOnce once as a repeating async task, and shutdown cancels that task and resets the reaper.
 */
package io.github.garmerio.rtp.common.network;

import io.github.garmerio.rtp.common.runtime.RTPRuntime;
import io.github.garmerio.rtp.proxy.common.spi.NetworkRequestQueue;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.LongSupplier;
import java.util.logging.Level;

/**
 * Bounded-TTL safety net for control-plane queue entries.
 *
 * <p>Periodically cancels non-terminal queue entries whose status has not been updated within the
 * TTL, so a stalled entry is not retained indefinitely.</p>
 */
public final class NetworkQueueEntryReaper {

    private final NetworkRequestQueue queue;
    private final NetworkStatusCache statusCache;
    private final long ttlMs;
    private final LongSupplier clock;
    /**
     * A key present here means a cancel is still outstanding for that player; the Boolean value is
     * unused.
     */
    private final ConcurrentMap<UUID, Boolean> inFlight = new ConcurrentHashMap<>();
    /**
     * An opaque scheduler handle; non-null means the timer is running. It is read and written
     * under synchronized(this).
     */
    private volatile Object timerTaskHandle;

    public NetworkQueueEntryReaper(
            NetworkRequestQueue queue,
            NetworkStatusCache statusCache,
            long ttlMs,
            LongSupplier clock
    ) {
        this.queue = Objects.requireNonNull(queue, "queue");
        this.statusCache = Objects.requireNonNull(statusCache, "statusCache");
        // A positive TTL is required.
        if (ttlMs <= 0L) throw new IllegalArgumentException("ttlMs must be positive");
        this.ttlMs = ttlMs;
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Returns how many cancels were started in this sweep, not how many succeeded.
     */
    int sweepOnce() {
        long now = clock.getAsLong();
        int cancelled = 0;
        for (var entry : statusCache.snapshot().entrySet()) {
            NetworkStatusCache.QueueStatus status = entry.getValue();
            // Entries without a positive update time never expire.
            if (status == null || !status.nonTerminal() || status.updatedAtMs() <= 0L) continue;
            // With a TTL of 30000 and an update at 1000, now = 31000 gives age 30000 and is
            // cancelled, while 30999 is skipped. A clock behind the update time is skipped instead
            // of giving a negative age.
            if (now < status.updatedAtMs() || now - status.updatedAtMs() < ttlMs) continue;

            UUID playerId = entry.getKey();
            // putIfAbsent is atomic, so a cancel still pending from an earlier sweep or a
            // concurrent sweep is not sent again.
            if (inFlight.putIfAbsent(playerId, Boolean.TRUE) != null) continue;
            cancelled++;
            cancelExpired(playerId);
        }
        return cancelled;
    }

    private void cancelExpired(UUID playerId) {
        try {
            CompletableFuture<Void> cancellation = queue.cancel(
                    playerId,
                    NetworkRequestQueue.CancelReason.TTL_EXPIRED
            );
            if (cancellation == null) {
                // A null future is turned into a failure, so the catch below releases the
                // in-flight mark and logs it.
                throw new IllegalStateException("queue.cancel returned a null future");
            }
            cancellation.whenComplete((ignored, failure) -> {
                try {
                    if (failure != null) logFailure(playerId, failure);
                } finally {
                    // Released in finally, so the player becomes eligible for a later sweep even
                    // if logging throws.
                    inFlight.remove(playerId);
                }
            });
        } catch (Throwable failure) {
            // Covers cancel throwing synchronously, which would otherwise leave the player marked
            // in flight for good.
            inFlight.remove(playerId);
            logFailure(playerId, failure);
        }
    }

    private void logFailure(UUID playerId, Throwable failure) {
        RTPRuntime.log(Level.WARNING,
                "[RTP] failed to cancel expired network queue entry for " + playerId
                        + ": " + failure.getMessage() + " (S-004).", failure);
    }

    public void start(long periodTicks) {
        synchronized (this) {
            // A second start while the timer is running does nothing.
            if (timerTaskHandle != null) return;
            if (RTPRuntime.scheduler() == null) {
                RTPRuntime.log(Level.WARNING,
                        "[RTP] NetworkQueueEntryReaper.start called before scheduler available; queue TTL sweep not started.");
                // The handle stays null, so start can be called again once a scheduler exists.
                return;
            }
            // Periods below one tick are clamped to 1, and the first sweep runs after one full
            // period.
            long ticks = Math.max(1L, periodTicks);
            timerTaskHandle = RTPRuntime.scheduler().runTaskTimerAsynchronously(this::sweepOnce, ticks, ticks);
        }
    }

    public void shutdown() {
        synchronized (this) {
            if (timerTaskHandle != null) {
                if (RTPRuntime.scheduler() == null) {
                    RTPRuntime.log(Level.WARNING,
                            "[RTP] NetworkQueueEntryReaper could not cancel its timer; scheduler is unavailable.");
                } else {
                    try {
                        RTPRuntime.scheduler().cancelTask(timerTaskHandle);
                    } catch (Throwable failure) {
                        RTPRuntime.log(Level.WARNING,
                                "[RTP] NetworkQueueEntryReaper failed to cancel its timer: " + failure.getMessage(),
                                failure);
                    }
                }
            }
            // The handle and in-flight marks are reset even when the cancel failed or no scheduler
            // was available, which returns the reaper to its unstarted state.
            timerTaskHandle = null;
            inFlight.clear();
        }
    }
}
