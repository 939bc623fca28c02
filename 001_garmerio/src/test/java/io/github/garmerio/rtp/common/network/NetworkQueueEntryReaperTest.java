/*
 * Checks that the queue-entry reaper calls its cancel callback with the TTL_EXPIRED reason only
 * for entries that are still open and at least the TTL old. It also checks that an entry is not
 * cancelled again while its cancel future is still pending. A fixed clock and three cache entries
 * set the ages, and three sweeps trace the cancel first pending and then completed.
 */
package io.github.garmerio.rtp.common.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.garmerio.rtp.common.network.NetworkStatusCache.QueueStatus;
import io.github.garmerio.rtp.common.network.NetworkStatusCache.State;
import io.github.garmerio.rtp.proxy.common.spi.NetworkRequestQueue.CancelReason;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class NetworkQueueEntryReaperTest {

    @Test
    void expiresOnlyOpenEntriesOlderThanTtlAndOnceWhileTheCancelIsPending() {
        NetworkStatusCache cache = new NetworkStatusCache();
        UUID stale = UUID.randomUUID(), fresh = UUID.randomUUID(), done = UUID.randomUUID();
        cache.put(stale, new QueueStatus(State.QUEUED, "survival", 1_000L));
        cache.put(fresh, new QueueStatus(State.DISPATCHED, "survival", 2_000L));
        cache.put(done, new QueueStatus(State.COMPLETED, "survival", 1_000L));
        List<UUID> cancelled = new ArrayList<>();
        CompletableFuture<Void> pending = new CompletableFuture<>();
        NetworkQueueEntryReaper reaper = new NetworkQueueEntryReaper((id, reason) -> {
            assertEquals(CancelReason.TTL_EXPIRED, reason);
            cancelled.add(id);
            return pending;
        }, cache, 30_000L, () -> 31_000L);

        // At the clock's 31000 the stale entry is 30000 ms old, which reaches the 30000 TTL. The
        // fresh entry is only 29000 ms old and done is COMPLETED, so only one cancel is made.
        assertEquals(1, reaper.sweepOnce());
        assertEquals(List.of(stale), cancelled);
        // The stale entry's cancel future has not completed, so this sweep skips it.
        assertEquals(0, reaper.sweepOnce());
        pending.complete(null);
        // The callback never touches the cache, so once the cancel settles the still-queued entry
        // is swept again.
        assertEquals(1, reaper.sweepOnce());
    }
}
