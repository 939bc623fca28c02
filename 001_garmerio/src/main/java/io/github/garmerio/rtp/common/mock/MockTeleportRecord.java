package io.github.garmerio.rtp.common.mock;

import java.util.UUID;

/**
 * One mock-only teleport terminal event. Real player UUIDs are never inserted into this log.
 */
public record MockTeleportRecord(
        UUID mockId,
        String world,
        int x,
        int y,
        int z,
        String region,
        long attempts,
        long durationMillis,
        long completedAtMillis
) {
}
