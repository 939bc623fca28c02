/*
 * Keeps player teleport data, teleport limit usage, named values and network metric buckets in an
 * SQL database through the project's pool (database/api). start opens the pool, detects the
 * dialect from the live connection and runs the bundled schema (sql/rtp-schema.sql); the metric
 * bucket table has its own script, run by ensureMetricBucketSchema. Writes use the dialect's
 * upsert, values always bound as parameters. fromConfig reads advanced/database.yml: SQLite in the
 * data folder by default, MariaDB, MySQL or PostgreSQL when the file says so.
 */
package io.github.garmerio.rtp.common.database.options;

import io.github.garmerio.database.api.CloseableDataSource;
import io.github.garmerio.database.api.SqlDataSourceFactory;
import io.github.garmerio.database.api.SqlDialect;
import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.api.world.RTPLocation;
import io.github.garmerio.rtp.api.world.RTPWorld;
import io.github.garmerio.rtp.common.configuration.yaml.RtpYamlConfig;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.network.NetworkStatusCache;
import io.github.garmerio.rtp.common.playerData.TeleportData;
import io.github.garmerio.rtp.common.runtime.RTPRuntime;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;

/** SQL storage backend. */
public abstract class AbstractSQLDatabaseAccessor extends DatabaseAccessor<Connection> {

    /**
     * Read through getResourceAsStream on this class, so the leading slash makes the path start at
     * the classpath root; start runs this script on every successful start.
     */
    public static final String SCHEMA_RESOURCE = "/sql/rtp-schema.sql";
    /**
     * Run only by ensureMetricBucketSchema, so a plain start does not create the metric bucket
     * table.
     */
    public static final String METRIC_BUCKET_SCHEMA_RESOURCE = "/sql/rtp-metric-bucket.sql";

    /**
     * The order here is the parameter order writeTeleportData binds, 1 to 10; the first column is
     * the upsert conflict key and the other nine are overwritten, so a new column needs both this
     * list and a new setter.
     */
    private static final List<String> TELEPORT_COLUMNS = List.of("player_uuid", "teleport_time", "cooldown",
            "completed", "world_uuid", "x", "y", "z", "attempts", "processing_time");
    /**
     * player_uuid is the conflict key and the other three are overwritten on each upsert;
     * writeLimitUse binds parameters 1 to 4 in this order.
     */
    private static final List<String> LIMIT_COLUMNS = List.of("player_uuid", "uses", "reset_at", "updated_at");
    /**
     * value_key is the conflict key; value_json holds the Gson text of the queued value and
     * updated_at the time of the write.
     */
    private static final List<String> VALUE_COLUMNS = List.of("value_key", "value_json", "updated_at");
    /**
     * Shared by the insert and the select of metric buckets, so the ten placeholders in
     * insertMetricBuckets and the result indexes 1 to 10 in queryMetricBuckets both follow this
     * order.
     */
    private static final String BUCKET_COLUMNS = "backend_id, metric_key, window_start_epoch, window_seconds,"
            + " sample_count, mean, min, max, p95, generation";

    private final Gson gson = new Gson();
    /**
     * Null until start succeeds and again after close; connect treats null as not started, which
     * processQueries handles by keeping writes queued.
     */
    private volatile CloseableDataSource dataSource;
    /**
     * Stays UNKNOWN until start reads it from a live connection; the upsert SQL of every write and
     * the metric insert form are chosen from it.
     */
    private volatile SqlDialect dialect = SqlDialect.UNKNOWN;
    /**
     * Only held here; set through bindNetworkState and read through getNetworkStateBinding.
     */
    private volatile NetworkStatusCache networkState;

    /** Opens the connection pool of this backend. */
    protected abstract CloseableDataSource openDataSource();

    /**
     * The accessor {@code advanced/database.yml} in {@code dataFolder} asks for: {@code type}
     * sqlite (default; {@code file} relative to the data folder), mariadb, mysql or postgresql
     * ({@code host, port, database, username, password}). Not started yet.
     */
    public static AbstractSQLDatabaseAccessor fromConfig(File dataFolder) throws IOException {
        // When the file is missing the YAML parser gets an empty text, so every setting below
        // takes its default.
        File file = new File(dataFolder, "advanced" + File.separator + "database.yml");
        RtpYamlConfig yaml = file.isFile() ? RtpYamlConfig.load(file) : RtpYamlConfig.parse("");
        // A missing or blank type gives the default, so an empty file means SQLite.
        String type = text(yaml.get("type"), "sqlite");
        SqlDialect dialect = SqlDialect.fromName(type);
        // A type name fromName does not recognise falls back to SQLite with a warning instead of
        // failing the load.
        if (dialect == SqlDialect.UNKNOWN || dialect == SqlDialect.SQLITE) {
            if (dialect == SqlDialect.UNKNOWN) {
                RTPRuntime.log(Level.WARNING, "[RTP] advanced/database.yml type '" + type + "' is unknown; using sqlite");
            }
            // The database file is resolved against the data folder, so with no file setting it is
            // rtp.db inside that folder.
            File db = new File(dataFolder, text(yaml.get("file"), "rtp.db"));
            // The supplier defers opening the pool until start calls openDataSource, so fromConfig
            // itself opens no connection.
            return new Configured(() -> SqlDataSourceFactory.createSqlite(db.toPath()));
        }
        Object rawPort = yaml.get("port");
        // A YAML number is used as is, a quoted port such as "3306" is parsed, a missing port
        // becomes 0, and text that is not an integer throws NumberFormatException out of
        // fromConfig.
        int port = rawPort instanceof Number n ? n.intValue() : Integer.parseInt(text(rawPort, "0"));
        String host = text(yaml.get("host"), "localhost");
        String database = text(yaml.get("database"), "rtp");
        String user = text(yaml.get("username"), "");
        String password = text(yaml.get("password"), "");
        return new Configured(() -> SqlDataSourceFactory.create(dialect, host, port, database, user, password));
    }

    /**
     * Blank means empty or only whitespace; other text comes back trimmed, so "  mysql " gives
     * "mysql".
     */
    private static String text(Object raw, String def) {
        return raw == null || raw.toString().isBlank() ? def : raw.toString().trim();
    }

    /**
     * Accessor whose pool comes from the supplier fromConfig builds; each openDataSource call
     * invokes the supplier again.
     */
    private static final class Configured extends AbstractSQLDatabaseAccessor {
        private final Supplier<CloseableDataSource> source;

        Configured(Supplier<CloseableDataSource> source) {
            this.source = source;
        }

        @Override
        protected CloseableDataSource openDataSource() {
            return source.get();
        }
    }

    @Override
    public synchronized void start() {
        // A second start after a successful one does nothing; being synchronized with close keeps
        // the two from interleaving.
        if (dataSource != null) return;
        CloseableDataSource ds = openDataSource();
        // The probe connection only detects the dialect and runs the schema, and is closed before
        // the pool is published.
        try (Connection c = ds.getConnection()) {
            dialect = SqlDialect.fromConnection(c);
            runScript(c, SCHEMA_RESOURCE);
        } catch (SQLException | RuntimeException e) {
            // On failure the new pool is closed and dataSource stays null, so a later start can
            // try again from scratch.
            ds.close();
            throw new IllegalStateException("database start failed: " + e.getMessage(), e);
        }
        // Published only after the schema script ran, so connect hands out connections only once
        // the tables exist.
        dataSource = ds;
    }

    public SqlDialect dialect() {
        return dialect;
    }

    @Override
    protected Connection connect() throws SQLException {
        CloseableDataSource ds = dataSource;
        // Thrown as SQLException so processQueries treats an unstarted accessor like an
        // unavailable database and keeps every write queued.
        if (ds == null) throw new SQLException("database accessor is not started");
        return ds.getConnection();
    }

    @Override
    protected void disconnect(Connection db) throws SQLException {
        // Statements run in auto-commit, so closing hands the connection back to the pool.
        db.close();
    }

    @Override
    public synchronized void close() {
        CloseableDataSource ds = dataSource;
        // Cleared before closing, so a later connect reports not started instead of asking the
        // closed pool.
        dataSource = null;
        if (ds != null) ds.close();
    }

    @Override
    protected void writeValue(Connection db, String key, Object value) throws SQLException {
        // Rebuilt from the dialect on each write; parameters 1 to 3 follow VALUE_COLUMNS.
        String sql = dialect.buildUpsertSql("rtp_value", VALUE_COLUMNS, List.of("value_key"),
                List.of("value_json", "updated_at"));
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, key);
            // updated_at is the wall clock when the drain writes, not when the value was queued.
            ps.setString(2, gson.toJson(value));
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    protected void writeTeleportData(Connection db, TeleportData data) throws SQLException {
        String sql = dialect.buildUpsertSql("rtp_teleport_data", TELEPORT_COLUMNS, List.of("player_uuid"),
                TELEPORT_COLUMNS.subList(1, TELEPORT_COLUMNS.size()));
        RTPLocation at = data.selectedLocation;
        // With no selected location the world and all three coordinates are written as SQL NULL.
        RTPWorld<?> world = at == null ? null : at.world();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, data.playerId.toString());
            ps.setLong(2, data.time);
            ps.setLong(3, data.cooldown);
            ps.setBoolean(4, data.completed);
            if (world != null) ps.setString(5, world.id().toString());
            else ps.setNull(5, Types.VARCHAR);
            // i = 0, 1, 2 binds x, y, z to parameters 6, 7, 8; a landing at (10, 64, -5) sets 6 =
            // 10, 7 = 64, 8 = -5.
            for (int i = 0; i < 3; i++) {
                if (at == null) ps.setNull(6 + i, Types.INTEGER);
                else ps.setInt(6 + i, i == 0 ? at.x() : i == 1 ? at.y() : at.z());
            }
            ps.setInt(9, data.attempts);
            ps.setLong(10, data.processingTime);
            ps.executeUpdate();
        }
    }

    @Override
    protected void writeLimitUse(Connection db, LimitUse use) throws SQLException {
        String sql = dialect.buildUpsertSql("rtp_teleport_limit", LIMIT_COLUMNS, List.of("player_uuid"),
                LIMIT_COLUMNS.subList(1, LIMIT_COLUMNS.size()));
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, use.playerId().toString());
            ps.setLong(2, use.uses());
            ps.setLong(3, use.resetMs());
            ps.setLong(4, use.now());
            ps.executeUpdate();
        }
    }

    @Override
    protected TeleportData readTeleportData(UUID playerId) throws SQLException {
        // Takes its own pooled connection outside any drain; before start, connect throws and
        // getTeleportData logs it and returns null.
        try (Connection c = connect();
             PreparedStatement ps = c.prepareStatement("SELECT teleport_time, cooldown, completed, world_uuid, x, y, z,"
                     + " attempts, processing_time FROM rtp_teleport_data WHERE player_uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // No row for the player means null, which getTeleportData reports as no data.
                if (!rs.next()) return null;
                TeleportData data = new TeleportData(playerId);
                data.time = rs.getLong(1);
                data.cooldown = rs.getLong(2);
                data.completed = rs.getBoolean(3);
                String worldId = rs.getString(4);
                // The landing comes back only while its world is loaded on this server.
                if (worldId != null && RTPRuntime.serverAccessor() != null) {
                    // UUID.fromString throws IllegalArgumentException for stored text not in UUID
                    // form; getTeleportData catches it as a failed read.
                    RTPWorld<?> world = RTPRuntime.serverAccessor().getRTPWorld(UUID.fromString(worldId));
                    if (world != null) data.selectedLocation = new RTPLocation(world, rs.getInt(5), rs.getInt(6), rs.getInt(7));
                }
                data.attempts = rs.getInt(8);
                data.processingTime = rs.getLong(9);
                return data;
            }
        }
    }

    /** Creates {@code rtp_metric_bucket} when missing. */
    public void ensureMetricBucketSchema() {
        // Needs a started accessor, since connect refuses otherwise; the checked SQLException
        // leaves as IllegalStateException.
        try (Connection c = connect()) {
            runScript(c, METRIC_BUCKET_SCHEMA_RESOURCE);
        } catch (SQLException e) {
            throw new IllegalStateException("rtp_metric_bucket schema: " + e.getMessage(), e);
        }
    }

    /** Inserts the rows whose (backend, metric, window start) is not stored yet; returns how many went in. */
    public int insertMetricBuckets(List<MetricBucketRow> rows) {
        // An empty or null list returns 0 without opening a connection.
        if (rows == null || rows.isEmpty()) return 0;
        String values = " (" + BUCKET_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // MySQL, MariaDB and H2 use INSERT IGNORE; every other dialect, UNKNOWN and SQLite
        // included, uses ON CONFLICT on (backend_id, metric_key, window_start_epoch) with DO
        // NOTHING.
        String sql = switch (dialect) {
            case MYSQL, MARIADB, H2 -> "INSERT IGNORE INTO rtp_metric_bucket" + values;
            default -> "INSERT INTO rtp_metric_bucket" + values
                    + " ON CONFLICT (backend_id, metric_key, window_start_epoch) DO NOTHING";
        };
        int inserted = 0;
        // One prepared statement serves every row; each pass overwrites all ten parameters and
        // runs it on its own, with no batching.
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (MetricBucketRow row : rows) {
                ps.setString(1, row.backendId());
                ps.setString(2, row.metricKey());
                ps.setLong(3, row.windowStartEpoch());
                ps.setInt(4, row.windowSeconds());
                ps.setInt(5, row.sampleCount());
                ps.setDouble(6, row.mean());
                ps.setDouble(7, row.min());
                ps.setDouble(8, row.max());
                if (row.p95() != null) ps.setDouble(9, row.p95());
                else ps.setNull(9, Types.DOUBLE);
                ps.setLong(10, row.generation());
                // A new row counts 1 and a skipped one 0, so three rows with one already stored
                // return 2; a negative count adds nothing.
                inserted += Math.max(0, ps.executeUpdate());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("rtp_metric_bucket insert: " + e.getMessage(), e);
        }
        return inserted;
    }

    /** Deletes the backend's rows that start before the cutoff (epoch seconds). */
    public int purgeExpiredMetricBuckets(String backendId, long cutoffEpochExclusive) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
                "DELETE FROM rtp_metric_bucket WHERE backend_id = ? AND window_start_epoch < ?")) {
            ps.setString(1, backendId);
            ps.setLong(2, cutoffEpochExclusive);
            // Strictly less than the cutoff, so a bucket starting exactly at the cutoff stays;
            // returns how many rows went.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("rtp_metric_bucket purge: " + e.getMessage(), e);
        }
    }

    /**
     * Rows of one metric with window start in {@code [from, to]}, by start then backend; a null,
     * blank, "all" or "*" backend reads every backend.
     */
    public List<MetricBucketRow> queryMetricBuckets(@Nullable String backendId, String metricKey,
                                                    long fromEpochInclusive, long toEpochInclusive) {
        // A missing metric or a range with to before from returns an empty list without touching
        // the database.
        if (metricKey == null || metricKey.isBlank() || toEpochInclusive < fromEpochInclusive) {
            return Collections.emptyList();
        }
        // "all" matches in any case, "*" only exactly; anything else filters to that one backend.
        boolean allBackends = backendId == null || backendId.isBlank()
                || "all".equalsIgnoreCase(backendId) || "*".equals(backendId);
        // The backend filter is added only for one backend, so the statement has three or four
        // parameters, matched by the optional fourth setString below.
        String sql = "SELECT " + BUCKET_COLUMNS + " FROM rtp_metric_bucket WHERE metric_key = ?"
                + " AND window_start_epoch >= ? AND window_start_epoch <= ?"
                + (allBackends ? "" : " AND backend_id = ?")
                + " ORDER BY window_start_epoch, backend_id";
        List<MetricBucketRow> out = new ArrayList<>();
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, metricKey);
            ps.setLong(2, fromEpochInclusive);
            ps.setLong(3, toEpochInclusive);
            if (!allBackends) ps.setString(4, backendId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double p95 = rs.getDouble(9);
                    // getDouble returns 0 for SQL NULL, so wasNull tells a stored 0.0 apart from a
                    // missing p95.
                    Double p95OrNull = rs.wasNull() ? null : p95;
                    out.add(new MetricBucketRow(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getInt(4),
                            rs.getInt(5), rs.getDouble(6), rs.getDouble(7), rs.getDouble(8), p95OrNull, rs.getLong(10)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("rtp_metric_bucket query: " + e.getMessage(), e);
        }
        // Callers get a read-only view of the rows.
        return Collections.unmodifiableList(out);
    }

    /** The network state kept in this database while network mode uses the sql transport, else null. */
    public NetworkStatusCache getNetworkStateBinding() {
        return networkState;
    }

    public void bindNetworkState(@Nullable NetworkStatusCache state) {
        // Passing null unbinds, and getNetworkStateBinding then returns null.
        networkState = state;
    }

    /** Runs a bundled script statement by statement; "--" lines are comments. */
    private static void runScript(Connection c, String resource) throws SQLException {
        String script;
        try (InputStream in = AbstractSQLDatabaseAccessor.class.getResourceAsStream(resource)) {
            // A missing resource is raised as SQLException so start and ensureMetricBucketSchema
            // report it through their own handlers.
            if (in == null) throw new SQLException("missing bundled resource " + resource);
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + resource, e);
        }
        StringBuilder sql = new StringBuilder();
        for (String line : script.split("\n")) {
            // Only whole lines whose first non-blank text is "--" are dropped; a "--" after SQL on
            // the same line is kept.
            if (!line.strip().startsWith("--")) sql.append(line).append('\n');
        }
        try (Statement st = c.createStatement()) {
            // Statements are split at every ';', so the bundled scripts may hold ';' only between
            // statements.
            for (String statement : sql.toString().split(";")) {
                // Blank pieces, such as the text after the last ';', are skipped.
                if (!statement.isBlank()) st.execute(statement.strip());
            }
        }
    }
}
