/*
 * A fixed number of slots holding prepared landings, shared by many threads without locks: offer
 * claims an empty slot with a compare-and-set, poll empties a filled one with getAndSet. Slots are
 * taken in no particular order. size counts the filled slots; get(i) reads slot i, which may be
 * empty (null) by the time it is read.
 */
package io.github.garmerio.rtp.common.selection.region;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class LockFreeLocationBuffer {
    private final AtomicReferenceArray<RTPLocation> slots;
    private final AtomicInteger size = new AtomicInteger();

    public LockFreeLocationBuffer(int capacity) {
        slots = new AtomicReferenceArray<>(Math.max(0, capacity));
    }

    public int capacity() {
        return slots.length();
    }

    public int size() {
        return size.get();
    }

    public RTPLocation get(int index) {
        return index >= 0 && index < slots.length() ? slots.get(index) : null;
    }

    /** Puts the landing in an empty slot; false when all slots are filled. */
    public boolean offer(RTPLocation location) {
        for (int i = 0; i < slots.length(); i++) {
            if (slots.get(i) == null && slots.compareAndSet(i, null, location)) {
                size.incrementAndGet();
                return true;
            }
        }
        return false;
    }

    /** Takes some landing out, or null when there is none. */
    public RTPLocation poll() {
        for (int i = 0; i < slots.length(); i++) {
            RTPLocation location = slots.get(i) == null ? null : slots.getAndSet(i, null);
            if (location != null) {
                size.decrementAndGet();
                return location;
            }
        }
        return null;
    }
}
