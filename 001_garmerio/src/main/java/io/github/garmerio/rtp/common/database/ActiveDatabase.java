/*
 * Holds the process-wide database accessor and teleport limit store in static volatile fields, so
 * any thread sees the latest value set. setAccessor also hands the accessor to Region as its
 * location store.
 */
package io.github.garmerio.rtp.common.database;

import io.github.garmerio.rtp.common.playerData.TeleportLimitStore;
import io.github.garmerio.rtp.common.selection.region.Region;

/** Runtime-selected database accessor and teleport limit store for the active storage backend. */
public final class ActiveDatabase {
    /**
     * Stays null until setAccessor is called.
     */
    private static volatile DatabaseAccessor<?> accessor;
    private static volatile TeleportLimitStore teleportLimitStore;

    private ActiveDatabase() {}

    public static DatabaseAccessor<?> accessor() {
        return accessor;
    }

    public static void setAccessor(DatabaseAccessor<?> value) {
        accessor = value;
        // Keeps Region's location store the same as the accessor; assigning the field directly
        // would leave Region using the old one.
        Region.setLocationStore(value);
    }

    public static TeleportLimitStore teleportLimitStore() {
        return teleportLimitStore;
    }

    public static void setTeleportLimitStore(TeleportLimitStore value) {
        teleportLimitStore = value;
    }
}
