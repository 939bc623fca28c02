/*
 * One test at a time per caller: a caller's slot is held under the name of the test that took it.
 * tryAcquire takes a free slot, release frees it only for the name that holds it, and holderOf
 * tells who holds it, so a test run as a step of another test under the same name can see that its
 * parent already holds the slot.
 */
package io.github.garmerio.rtp.common.commands.test;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public final class TestSemaphore {
    private static final Map<UUID, Holder> HOLDERS = new ConcurrentHashMap<>();

    private TestSemaphore() {
    }

    /** The holder of a caller's slot: the test's sub-command name. */
    public static final class Holder {
        public final String subName;

        Holder(String subName) {
            this.subName = subName;
        }
    }

    @Nullable
    public static Holder holderOf(UUID caller) {
        return HOLDERS.get(caller);
    }

    /** Takes the caller's slot for {@code subName}; false while any test holds it. */
    public static boolean tryAcquire(UUID caller, String subName) {
        return HOLDERS.putIfAbsent(caller, new Holder(subName)) == null;
    }

    /** Frees the caller's slot if {@code subName} holds it; a slot held by another test stays. */
    public static void release(UUID caller, String subName) {
        HOLDERS.computeIfPresent(caller, (id, holder) -> holder.subName.equals(subName) ? null : holder);
    }
}
