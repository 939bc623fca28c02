/*
 * Round-trips teleport data, limit-use counters and a JSON value through the SQL accessor for
 * SQLite, MariaDB and PostgreSQL. One accessor queues writes and drains them, and a second
 * accessor built from the same folder reads them back. Raw SQL then checks the stored rows. The
 * MariaDB and PostgreSQL runs need those servers to be reachable.
 */
package io.github.garmerio.rtp.common.database.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.garmerio.database.api.SqlDialect;
import io.github.garmerio.rtp.common.playerData.TeleportData;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Server addresses come from system properties (rtp.test.mariadb.host/port/user/password,
 * rtp.test.postgres.host/port/user/password), defaulting to the local servers; both use database "test".
 */
class AbstractSQLDatabaseAccessorTest {

    private static String prop(String name, String def) {
        return System.getProperty(name, def);
    }

    /** Writes advanced/database.yml for the type; sqlite gets no file, which is the default. */
    static File dataFolder(Path dir, String type) throws Exception {
        if (type.equals("sqlite")) return dir.toFile();
        // The property prefix is chosen from the type; any type other than mariadb uses the
        // postgres properties.
        String p = type.equals("mariadb") ? "rtp.test.mariadb." : "rtp.test.postgres.";
        Files.createDirectories(dir.resolve("advanced"));
        Files.writeString(dir.resolve("advanced/database.yml"), "type: " + type + "\n"
                + "host: " + prop(p + "host", "127.0.0.1") + "\n"
                + "port: " + prop(p + "port", type.equals("mariadb") ? "3306" : "5432") + "\n"
                + "database: test\n"
                + "username: " + prop(p + "user", type.equals("mariadb") ? "root" : "postgres") + "\n"
                + "password: \"" + prop(p + "password", "") + "\"\n");
        return dir.toFile();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb", "postgresql"})
    void teleportDataLimitUseAndValuesAreStoredAndReadBack(String type, @TempDir Path dir) throws Exception {
        File folder = dataFolder(dir, type);
        UUID id = UUID.randomUUID();
        TeleportData data = new TeleportData(id);
        data.time = 1_700_000_000_123L;
        data.cooldown = 30_000L;
        data.completed = true;
        data.attempts = 4;
        data.processingTime = 250L;

        // fromConfig chooses the dialect from advanced/database.yml, and the assertion checks it
        // matches the parameter.
        AbstractSQLDatabaseAccessor writer = AbstractSQLDatabaseAccessor.fromConfig(folder);
        writer.start();
        assertEquals(SqlDialect.fromName(type), writer.dialect());
        writer.cacheValue(data);
        data.attempts = 5; // written at the drain, so the latest content is stored
        // Two successes for the same player leave uses 3 and updated_at 6: the later call's
        // values, not the sum 2 + 3 = 5.
        writer.recordSuccess(id, 2L, 0L, 5L);
        writer.recordSuccess(id, 3L, 0L, 6L);
        // The time is stored as a long but Gson reads JSON numbers back as Double, hence the 1.0
        // expected below.
        writer.setValue("referenceData", Map.of("time", 1L, "UUID", new UUID(0L, 0L).toString()));
        // A budget of Long.MAX_VALUE drains every queued write before the accessor is closed.
        writer.processQueries(Long.MAX_VALUE);
        writer.close();
        if (type.equals("sqlite")) assertTrue(new File(folder, "rtp.db").isFile());

        // A fresh accessor has none of the writer's cached state, so what it returns comes from
        // storage.
        AbstractSQLDatabaseAccessor reader = AbstractSQLDatabaseAccessor.fromConfig(folder);
        reader.start();
        try {
            TeleportData back = reader.getTeleportData(id);
            assertNotSame(data, back);
            assertEquals(data.time, back.time);
            assertEquals(data.cooldown, back.cooldown);
            assertTrue(back.completed);
            assertEquals(5, back.attempts);
            assertEquals(250L, back.processingTime);
            // selectedLocation was never set, so it is read back as null.
            assertNull(back.selectedLocation);
            // An id that was never stored gives null rather than an empty record.
            assertNull(reader.getTeleportData(UUID.randomUUID()));
            try (Connection c = reader.connect(); Statement st = c.createStatement()) {
                try (ResultSet rs = st.executeQuery("SELECT value_json FROM rtp_value WHERE value_key = 'referenceData'")) {
                    assertTrue(rs.next());
                    assertEquals(Map.of("time", 1.0, "UUID", new UUID(0L, 0L).toString()),
                            new Gson().fromJson(rs.getString(1), Map.class));
                }
                PreparedStatement ps = c.prepareStatement("SELECT uses, updated_at FROM rtp_teleport_limit WHERE player_uuid = ?");
                ps.setString(1, id.toString());
                // The prepared statement declared outside is listed as a resource so it is closed
                // with the result set.
                try (ps; ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals(3L, rs.getLong(1));
                    assertEquals(6L, rs.getLong(2));
                }
            }
        } finally {
            reader.close();
        }
    }
}
