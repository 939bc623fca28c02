/*
 * Opens a SQLite data source on a file in a subdirectory that does not exist yet, checks that it
 * runs in WAL journal mode, then runs the dialect's plain and monotonic upsert SQL against one
 * row. write always binds id 1, so every statement targets the same row, and read asserts the
 * table holds exactly one row.
 */
package io.github.garmerio.database.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlDataSourceFactoryTest {

    @Test
    void sqliteFileGivesWalConnectionsAndRunsUpserts(@TempDir Path dir) throws Exception {
        try (CloseableDataSource ds = SqlDataSourceFactory.createSqlite(dir.resolve("sub/rtp.db"))) {
            try (Connection c = ds.getConnection(); Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("PRAGMA journal_mode")) {
                rs.next();
                assertEquals("wal", rs.getString(1));
            }
            upsertRoundTrip(ds, SqlDialect.SQLITE);
        }
    }

    /** Plain upsert replaces the value; the monotonic upsert keeps the larger count. */
    private static void upsertRoundTrip(CloseableDataSource ds, SqlDialect dialect) throws SQLException {
        String table = "rtp_upsert_test";
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // The dialect detected from the open connection must match the one the caller named.
            assertEquals(dialect, SqlDialect.fromConnection(c));
            st.execute("DROP TABLE IF EXISTS " + table);
            st.execute("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, label VARCHAR(32), n INTEGER)");
            // A conflict on id updates only label, so n keeps its first value: writing (b, 3) over
            // (a, 10) reads back b:10.
            String upsert = dialect.buildUpsertSql(table, List.of("id", "label", "n"), List.of("id"), List.of("label"));
            // The monotonic form also replaces n only with a larger value: 7 leaves 10, while 12
            // replaces it. label is updated in both cases.
            String mono = dialect.buildMonotonicUpsertSql(table, List.of("id", "label", "n"), "id", "n", List.of("label"));
            write(c, upsert, "a", 10);
            write(c, upsert, "b", 3);
            assertEquals("b:10", read(c, table));
            write(c, mono, "c", 7);
            assertEquals("c:10", read(c, table));
            write(c, mono, "d", 12);
            assertEquals("d:12", read(c, table));
            st.execute("DROP TABLE " + table);
        }
        // Each connection borrowed above was closed by its try block, so none remains active.
        assertEquals(0, ds.getActiveCount());
    }

    private static void write(Connection c, String sql, String label, int n) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // Parameters bind in the column order id, label, n used to build both statements.
            ps.setInt(1, 1);
            ps.setString(2, label);
            ps.setInt(3, n);
            ps.executeUpdate();
        }
    }

    private static String read(Connection c, String table) throws SQLException {
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT label, n FROM " + table)) {
            assertTrue(rs.next());
            String row = rs.getString(1) + ":" + rs.getInt(2);
            assertTrue(!rs.next(), "one row");
            return row;
        }
    }
}
