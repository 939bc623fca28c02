/*
 * Opens the database that advanced/database.yml in the plug-in's data folder asks for (SQLite
 * there by default) and makes it the active accessor and teleport limit store. The folder is the
 * server accessor's plug-in directory, wired before enable calls this. A failure propagates, so
 * enable bails out.
 */
package io.github.garmerio.rtp.bukkit.database;

import io.github.garmerio.rtp.common.RTP;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import java.io.IOException;
import java.util.logging.Level;

/** Database setup of the Bukkit plug-in. */
public final class BukkitDatabaseHandler {

    private BukkitDatabaseHandler() {
    }

    public static void setupDatabase(RTP rtp) throws IOException {
        AbstractSQLDatabaseAccessor accessor =
                AbstractSQLDatabaseAccessor.fromConfig(RTPRuntime.serverAccessor().getPluginDirectory());
        accessor.start();
        ActiveDatabase.setAccessor(accessor);
        ActiveDatabase.setTeleportLimitStore(accessor);
        RTP.log(Level.INFO, "[RTP] database ready (" + accessor.dialect() + ")");
    }
}
