package io.github.garmerio.database.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

public enum SqlDialect {
    SQLITE("org.sqlite.JDBC"),
    MYSQL("com.mysql.cj.jdbc.Driver"),
    MARIADB("org.mariadb.jdbc.Driver"),
    POSTGRESQL("org.postgresql.Driver"),
    H2("org.h2.Driver"),
    UNKNOWN(null);

    /**
     * Fully qualified JDBC driver class name; null only for UNKNOWN, which every driver check
     * treats as needing nothing.
     */
    private final String driverClass;

    SqlDialect(String driverClass) {
        this.driverClass = driverClass;
    }

    public String driverClass() {
        return driverClass;
    }

    /**
     * True when this dialect's driver class can be located, and always true for UNKNOWN. For
     * MARIADB it is also true when only the MySQL driver is present, matching the subprotocol
     * fallback in buildJdbcUrl.
     */
    public boolean isDriverAvailable() {
        if (driverClass == null) {
            return true;
        }
        if (isDriverAvailable(driverClass)) {
            return true;
        }
        // If a MariaDB dialect was selected but only the MySQL driver is present,
        // allow jdbc:mysql:// URLs to be used with the MySQL driver.
        return this == MARIADB && isDriverAvailable(MYSQL.driverClass);
    }

    /** Attempts to register the dialect's JDBC driver with {@link java.sql.DriverManager}. */
    public void ensureDriverRegistered() {
        if (driverClass == null) {
            return;
        }
        try {
            // The one-argument Class.forName initializes the class, which lets a JDBC driver's
            // static initializer register itself with DriverManager; the probe in
            // isDriverAvailable passes false and does not.
            Class.forName(driverClass);
            return;
        } catch (Throwable ignored) {
        }
        // If the MariaDB dialect was selected but only the MySQL driver is present,
        // ensure DriverManager has its driver registered for jdbc:mysql:// URLs.
        if (this == MARIADB) {
            try {
                Class.forName(MYSQL.driverClass);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Blank names count as unavailable while null counts as available, mirroring UNKNOWN. Loading
     * with initialize=false through this class's loader checks presence without running driver
     * static code, and catching Throwable also covers linkage errors from a broken jar.
     */
    public static boolean isDriverAvailable(String driverClassName) {
        if (driverClassName == null) {
            return true;
        }
        if (driverClassName.isBlank()) {
            return false;
        }
        try {
            Class.forName(driverClassName, false, SqlDialect.class.getClassLoader());
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Maps a user-facing name, ignoring case and surrounding spaces, to a dialect; e.g. " Postgres
     * " lowers to "postgres" and yields POSTGRESQL, while "mssql" or null gives UNKNOWN.
     */
    public static SqlDialect fromName(String raw) {
        if (raw == null || raw.isBlank()) {
            return UNKNOWN;
        }
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "sqlite", "sqlite3" -> SQLITE;
            case "mysql" -> MYSQL;
            case "mariadb" -> MARIADB;
            case "postgresql", "postgres", "pg" -> POSTGRESQL;
            case "h2" -> H2;
            default -> UNKNOWN;
        };
    }

    public static SqlDialect fromJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) {
            return UNKNOWN;
        }
        String lower = jdbcUrl.trim().toLowerCase(Locale.ROOT);
        if (lower.startsWith("jdbc:sqlite:")) return SQLITE;
        // Prefer explicit mariadb subprotocol
        if (lower.startsWith("jdbc:mariadb:")) return MARIADB;
        if (lower.startsWith("jdbc:mysql:")) return MYSQL;
        if (lower.startsWith("jdbc:postgresql:")) return POSTGRESQL;
        if (lower.startsWith("jdbc:h2:")) return H2;
        return UNKNOWN;
    }

    /**
     * Uses the driver-reported product name rather than a URL. Checks run in a fixed order, so a
     * name containing both mariadb and mysql resolves to MARIADB. A null connection, metadata or
     * product name gives UNKNOWN, though getMetaData itself may still throw SQLException.
     */
    public static SqlDialect fromConnection(Connection connection) throws SQLException {
        if (connection == null) {
            return UNKNOWN;
        }
        DatabaseMetaData meta = connection.getMetaData();
        if (meta == null) {
            return UNKNOWN;
        }
        String product = meta.getDatabaseProductName();
        if (product == null) {
            return UNKNOWN;
        }
        String lower = product.toLowerCase(Locale.ROOT);
        if (lower.contains("h2")) {
            return H2;
        }
        if (lower.contains("mariadb")) {
            return MARIADB;
        }
        if (lower.contains("mysql")) {
            return MYSQL;
        }
        if (lower.contains("postgres")) {
            return POSTGRESQL;
        }
        if (lower.contains("sqlite")) {
            return SQLITE;
        }
        return UNKNOWN;
    }

    public String buildJdbcUrl(String host, int port, String database) {
        String safeHost = (host == null || host.isBlank()) ? "127.0.0.1" : host.trim();
        String safeDb = (database == null || database.isBlank()) ? "minecraft" : database.trim();
        return switch (this) {
            case SQLITE, UNKNOWN -> "jdbc:sqlite:" + safeDb;
            case MARIADB -> {
                // Prefer MariaDB subprotocol only if the driver is present; otherwise fall back
                // to MySQL subprotocol so the MySQL driver can handle the URL when MariaDB's
                // artifact isn't available on the classpath.
                String subprotocol = (!isDriverAvailable(MARIADB.driverClass) && isDriverAvailable(MYSQL.driverClass))
                        ? "mysql" : "mariadb";
                yield "jdbc:" + subprotocol + "://" + safeHost + ":" + (port > 0 ? port : 3306) + "/" + safeDb
                        + "?autoReconnect=true&cachePrepStmts=true"
                        + "&prepStmtCacheSize=250&prepStmtCacheSqlLimit=2048";
            }
            case MYSQL -> "jdbc:mysql://" + safeHost + ":" + (port > 0 ? port : 3306) + "/" + safeDb
                    + "?autoReconnect=true&cachePrepStmts=true"
                    + "&prepStmtCacheSize=250&prepStmtCacheSqlLimit=2048";
            case POSTGRESQL -> "jdbc:postgresql://" + safeHost + ":" + (port > 0 ? port : 5432) + "/" + safeDb
                    + "?cachePrepStmts=true&prepStmtCacheSize=250&prepStmtCacheSqlLimit=2048";
            // An in-memory H2 database in MySQL compatibility mode; DB_CLOSE_DELAY=-1 keeps it
            // alive after its last connection closes, for as long as the JVM runs.
            case H2 -> "jdbc:h2:mem:" + safeDb + ";MODE=MySQL;DB_CLOSE_DELAY=-1";
        };
    }

    /**
     * Resolves the path to absolute so the URL does not depend on the working directory. Missing
     * parent directories are created first, because SQLite creates the database file but not its
     * folders.
     */
    public static String buildSqliteUrl(Path sqliteFile) {
        Objects.requireNonNull(sqliteFile, "sqliteFile");
        Path abs = sqliteFile.toAbsolutePath();
        Path parent = abs.getParent();
        if (parent != null && !Files.exists(parent)) {
            try {
                Files.createDirectories(parent);
            } catch (IOException ignored) {
                // If creation fails, the driver will complain when opening the file.
            }
        }
        return "jdbc:sqlite:" + abs;
    }

    /**
     * SqlDataSourceFactory hands this method to the pool it builds, and only SQLite gets settings
     * here. WAL journaling lets readers proceed alongside a writer, synchronous=NORMAL means fewer
     * fsyncs, and busy_timeout makes it wait up to 5000 ms on a locked database instead of failing
     * at once.
     */
    public void configureConnection(Connection connection) throws SQLException {
        if (connection == null) {
            return;
        }
        if (this == SQLITE) {
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("PRAGMA journal_mode=WAL;");
                stmt.execute("PRAGMA synchronous=NORMAL;");
                stmt.execute("PRAGMA busy_timeout=5000;");
            }
        }
    }

    /**
     * Builds a parameterized insert-or-update with one ? per entry of columns, so values must be
     * bound in the order of columns. Names are concatenated as given, without quoting. Example for
     * SQLITE, table t, columns [id, x], conflict [id], update [x]: INSERT INTO t (id, x) VALUES
     * (?, ?) ON CONFLICT(id) DO UPDATE SET x = excluded.x.
     */
    public String buildUpsertSql(String table,
                                 List<String> columns,
                                 List<String> conflictColumns,
                                 List<String> updateColumns) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(columns, "columns");
        Objects.requireNonNull(conflictColumns, "conflictColumns");
        Objects.requireNonNull(updateColumns, "updateColumns");
        // Empty lists would produce invalid SQL such as VALUES () or an empty SET clause, so they
        // are rejected up front.
        if (columns.isEmpty() || conflictColumns.isEmpty() || updateColumns.isEmpty()) {
            throw new IllegalArgumentException("Upsert columns and conflict keys must not be empty");
        }
        String colList = String.join(", ", columns);
        StringJoiner placeholders = new StringJoiner(", ");
        for (int i = 0; i < columns.size(); i++) {
            placeholders.add("?");
        }
        return switch (this) {
            // excluded refers to the row whose insert hit the conflict; SQLite and PostgreSQL both
            // accept this ON CONFLICT form, and UNKNOWN gets the same text.
            case SQLITE, POSTGRESQL, UNKNOWN -> {
                StringJoiner updates = new StringJoiner(", ");
                for (String col : updateColumns) {
                    updates.add(col + " = excluded." + col);
                }
                yield "INSERT INTO " + table
                        + " (" + colList + ") VALUES (" + placeholders + ")"
                        + " ON CONFLICT(" + String.join(", ", conflictColumns) + ")"
                        + " DO UPDATE SET " + updates;
            }
            // MySQL syntax names no conflict columns: the server reacts to a clash on any primary
            // or unique key, and VALUES(col) reads the value proposed for insertion.
            case MYSQL, MARIADB -> {
                StringJoiner updates = new StringJoiner(", ");
                for (String col : updateColumns) {
                    updates.add(col + " = VALUES(" + col + ")");
                }
                yield "INSERT INTO " + table
                        + " (" + colList + ") VALUES (" + placeholders + ")"
                        + " ON DUPLICATE KEY UPDATE " + updates;
            }
            // MERGE with KEY updates the row matching the conflict columns or inserts a new one,
            // writing every listed column in both cases.
            case H2 -> {
                yield "MERGE INTO " + table
                        + " (" + colList + ") KEY(" + String.join(", ", conflictColumns) + ")"
                        + " VALUES (" + placeholders + ")";
            }
        };
    }

    /**
     * Like buildUpsertSql but with a single conflict column. For the ON CONFLICT and ON DUPLICATE
     * KEY dialects, monotonicColumn keeps the larger of the stored and incoming values while
     * overwriteColumns take the incoming values. Example: stored 10 with incoming 7 stays 10, and
     * incoming 12 becomes 12. Columns in neither list stay unchanged on conflict.
     */
    public String buildMonotonicUpsertSql(String table,
                                          List<String> columns,
                                          String conflictColumn,
                                          String monotonicColumn,
                                          List<String> overwriteColumns) {
        Objects.requireNonNull(table, "table");
        Objects.requireNonNull(columns, "columns");
        Objects.requireNonNull(conflictColumn, "conflictColumn");
        Objects.requireNonNull(monotonicColumn, "monotonicColumn");
        Objects.requireNonNull(overwriteColumns, "overwriteColumns");
        String colList = String.join(", ", columns);
        StringJoiner placeholders = new StringJoiner(", ");
        for (int i = 0; i < columns.size(); i++) {
            placeholders.add("?");
        }
        return switch (this) {
            case SQLITE, UNKNOWN -> {
                StringJoiner updates = new StringJoiner(", ");
                // SQLite's two-argument MAX is a scalar function returning the larger value,
                // unlike the one-argument aggregate.
                updates.add(monotonicColumn + " = MAX(" + monotonicColumn + ", excluded." + monotonicColumn + ")");
                for (String col : overwriteColumns) {
                    updates.add(col + " = excluded." + col);
                }
                yield "INSERT INTO " + table
                        + " (" + colList + ") VALUES (" + placeholders + ")"
                        + " ON CONFLICT(" + conflictColumn + ")"
                        + " DO UPDATE SET " + updates;
            }
            case POSTGRESQL -> {
                StringJoiner updates = new StringJoiner(", ");
                // The stored value is qualified with the table name, which is how PostgreSQL
                // refers to the existing row inside DO UPDATE; excluded holds the incoming one.
                updates.add(monotonicColumn + " = GREATEST(" + table + "." + monotonicColumn + ", excluded." + monotonicColumn + ")");
                for (String col : overwriteColumns) {
                    updates.add(col + " = excluded." + col);
                }
                yield "INSERT INTO " + table
                        + " (" + colList + ") VALUES (" + placeholders + ")"
                        + " ON CONFLICT(" + conflictColumn + ")"
                        + " DO UPDATE SET " + updates;
            }
            case MYSQL, MARIADB -> {
                StringJoiner updates = new StringJoiner(", ");
                // GREATEST compares the current column value with VALUES(col), the incoming one.
                updates.add(monotonicColumn + " = GREATEST(" + monotonicColumn + ", VALUES(" + monotonicColumn + "))");
                for (String col : overwriteColumns) {
                    updates.add(col + " = VALUES(" + col + ")");
                }
                yield "INSERT INTO " + table
                        + " (" + colList + ") VALUES (" + placeholders + ")"
                        + " ON DUPLICATE KEY UPDATE " + updates;
            }
            // KEY names the single conflict column; MERGE inserts or replaces the matching row
            // with the supplied values for every listed column.
            case H2 -> {
                yield "MERGE INTO " + table
                        + " (" + colList + ") KEY(" + conflictColumn + ")"
                        + " VALUES (" + placeholders + ")";
            }
        };
    }
}
