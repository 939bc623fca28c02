/*
 * Keeps a process-wide FIFO of at most CAPACITY mock teleport records, shared through static
 * methods that each lock on the deque. Appending when it is full drops the oldest entry. Readers
 * get unmodifiable copies, so they iterate without holding the lock.
 */
package io.github.garmerio.rtp.common.mock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Bounded mock-only teleport-end log. Real teleports do not write to this buffer.
 */
public final class BitTeleportLog {
    public static final int CAPACITY = 4096;

    private static final ArrayDeque<MockTeleportRecord> RECORDS = new ArrayDeque<>();

    private BitTeleportLog() {
    }

    public static void append(MockTeleportRecord record) {
        Objects.requireNonNull(record, "record");
        synchronized (RECORDS) {
            // Evicts the oldest record first, so the log holds the most recent 4096 landings.
            if (RECORDS.size() >= CAPACITY) RECORDS.pollFirst();
            RECORDS.addLast(record);
        }
    }

    public static List<MockTeleportRecord> snapshot() {
        synchronized (RECORDS) {
            return Collections.unmodifiableList(new ArrayList<>(RECORDS));
        }
    }

    /**
     * Matching uses Objects.equals, so a null region returns the records whose region is null.
     */
    public static List<MockTeleportRecord> forRegion(String region) {
        List<MockTeleportRecord> out = new ArrayList<>();
        synchronized (RECORDS) {
            for (MockTeleportRecord r : RECORDS) {
                if (Objects.equals(region, r.region())) out.add(r);
            }
        }
        return Collections.unmodifiableList(out);
    }

    public static void clear() {
        synchronized (RECORDS) {
            RECORDS.clear();
        }
    }
}
