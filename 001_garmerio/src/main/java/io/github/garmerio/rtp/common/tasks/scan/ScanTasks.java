/*
 * The scans of the running core, by region name.
 */
package io.github.garmerio.rtp.common.tasks.scan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScanTasks {
    private static final Map<String, ScanTask> CURRENT = new ConcurrentHashMap<>();

    private ScanTasks() {
    }

    public static Map<String, ScanTask> current() {
        return CURRENT;
    }
}
