/*
 * Where teleport limit usage is kept (the database): how many teleports a player used and when
 * that count resets.
 */
package io.github.garmerio.rtp.common.playerData;

import java.util.UUID;

public interface TeleportLimitStore {
    /** Stores {@code uses} teleports for the player, the count resetting at {@code resetMs} (epoch ms, 0 = never). */
    void recordSuccess(UUID playerId, long uses, long resetMs, long now);
}
