/*
 * Creates pooled data sources for the supported databases. It resolves the dialect, registers that
 * dialect's driver and builds the connection properties, then hands everything to
 * MiniConnectionPool along with the dialect's per-connection setup. The two convenience entry
 * points build a JDBC URL through SqlDialect and pass it to the general create, which has the
 * final say on pool size.
 */
package io.github.garmerio.database.api;

import io.github.garmerio.rtp.common.database.pool.MiniConnectionPool;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public final class SqlDataSourceFactory {
    private static final int DEFAULT_NETWORK_POOL_SIZE = 8;

    private SqlDataSourceFactory() {
    }

    public static CloseableDataSource createSqlite(Path sqliteFile) {
        String url = SqlDialect.buildSqliteUrl(sqliteFile);
        return create(SqlDialect.SQLITE, url, null, null, 1);
    }

    public static CloseableDataSource create(SqlDialect dialect,
                                             String host,
                                             int port,
                                             String database,
                                             String username,
                                             String password) {
        Objects.requireNonNull(dialect, "dialect");
        String url = dialect.buildJdbcUrl(host, port, database);
        // Example: UNKNOWN gives a jdbc:sqlite: URL and size 8 here, but the general create then
        // resolves that URL to SQLITE and caps the pool at 1.
        int poolSize = (dialect == SqlDialect.SQLITE) ? 1 : DEFAULT_NETWORK_POOL_SIZE;
        return create(dialect, url, username, password, poolSize);
    }

    public static CloseableDataSource create(SqlDialect dialect,
                                             String jdbcUrl,
                                             String username,
                                             String password,
                                             int maxPoolSize) {
        Objects.requireNonNull(jdbcUrl, "jdbcUrl");
        // A null or UNKNOWN dialect is inferred from the URL prefix, so a jdbc:mysql: URL passed
        // with no dialect still gets the MySQL driver registered.
        SqlDialect resolved = (dialect == null || dialect == SqlDialect.UNKNOWN)
                ? SqlDialect.fromJdbcUrl(jdbcUrl)
                : dialect;
        resolved.ensureDriverRegistered();

        // SQLite is held to one connection whatever size is asked for; other dialects get at least
        // one, e.g. 0 or -3 becomes 1.
        int effectivePoolSize = (resolved == SqlDialect.SQLITE) ? 1 : Math.max(1, maxPoolSize);
        Properties props = new Properties();
        // Empty credentials are left out rather than sent as empty strings, as for a SQLite file
        // that takes none.
        if (username != null && !username.isEmpty()) {
            props.setProperty("user", username);
        }
        if (password != null && !password.isEmpty()) {
            props.setProperty("password", password);
        }
        // The pool receives the resolved dialect's configureConnection as its connection hook, not
        // the dialect the caller passed in.
        return new MiniConnectionPool(jdbcUrl, props, effectivePoolSize, resolved::configureConnection);
    }
}
