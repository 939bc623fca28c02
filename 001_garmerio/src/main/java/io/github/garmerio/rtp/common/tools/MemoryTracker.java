/*
 * Counts live objects under a label (e.g. "TeleportData-<uuid>") so a check can tell whether
 * something that should have been let go is still held. Objects are kept by identity.
 */
package io.github.garmerio.rtp.common.tools;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryTracker {
    private static final Map<String, Set<Object>> TRACKED = new ConcurrentHashMap<>();

    private MemoryTracker() {
    }

    public static void track(String label, Object value) {
        TRACKED.compute(label, (k, set) -> {
            Set<Object> s = set != null ? set : Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
            s.add(value);
            return s;
        });
    }

    public static void untrack(String label, Object value) {
        TRACKED.computeIfPresent(label, (k, set) -> {
            set.remove(value);
            return set.isEmpty() ? null : set;
        });
    }

    public static int trackedCountByLabel(String label) {
        Set<Object> set = TRACKED.get(label);
        return set == null ? 0 : set.size();
    }
}
