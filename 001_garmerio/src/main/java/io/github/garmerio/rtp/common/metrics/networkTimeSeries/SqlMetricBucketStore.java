/*
 * Adapts an SQL database accessor to the MetricBucketStore interface. Every operation first
 * fetches the accessor through a supplier. That supplier either returns one fixed accessor or
 * looks up the active database on each call, so a store built with the no-argument constructor
 * follows changes of active database. When no SQL accessor is available, schema bootstrap and
 * deletion do nothing and scans return an empty list; only inserts throw.
 */
package io.github.garmerio.rtp.common.metrics.networkTimeSeries;

import io.github.garmerio.rtp.api.metrics.MetricBucketRow;
import io.github.garmerio.rtp.common.database.ActiveDatabase;
import io.github.garmerio.rtp.common.database.DatabaseAccessor;
import io.github.garmerio.rtp.common.database.options.AbstractSQLDatabaseAccessor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * <p>SQL-backed {@link MetricBucketStore} wrapping an {@link AbstractSQLDatabaseAccessor}.</p>
 */
public final class SqlMetricBucketStore implements MetricBucketStore {

    /**
     * One indirection serves both constructors, so each method only has to handle a null result.
     */
    private final Supplier<AbstractSQLDatabaseAccessor> accessorSupplier;

    /**
     * <p>Construct with an explicit accessor.</p>
     *
     * @param accessor the SQL accessor; must be non-null
     */
    public SqlMetricBucketStore(AbstractSQLDatabaseAccessor accessor) {
        Objects.requireNonNull(accessor, "accessor");
        // The null check runs at construction, so this supplier never yields null.
        this.accessorSupplier = () -> accessor;
    }

    /**
     * <p>Construct using the active database accessor at call-time.</p>
     * <p>The accessor is fetched lazily on each call; a non-SQL active accessor is treated as absent.</p>
     */
    public SqlMetricBucketStore() {
        this.accessorSupplier = () -> {
            DatabaseAccessor<?> acc = ActiveDatabase.accessor();
            // A non-SQL active backend yields null instead of a ClassCastException, which the
            // methods below treat as "no accessor".
            return (acc instanceof AbstractSQLDatabaseAccessor sql) ? sql : null;
        };
    }

    @Override
    public void bootstrapSchema() {
        AbstractSQLDatabaseAccessor sql = accessorSupplier.get();
        if (sql != null) sql.ensureMetricBucketSchema();
    }

    @Override
    public int insertBatchIdempotent(List<MetricBucketRow> rows) {
        AbstractSQLDatabaseAccessor sql = accessorSupplier.get();
        // Unlike the other methods, a missing accessor here throws instead of returning a neutral
        // value such as 0.
        if (sql == null) throw new IllegalStateException("No active SQL database accessor available");
        return sql.insertMetricBuckets(rows);
    }

    @Override
    public int deleteExpired(String backendId, long cutoffEpochExclusive) {
        AbstractSQLDatabaseAccessor sql = accessorSupplier.get();
        if (sql == null) return 0;
        return sql.purgeExpiredMetricBuckets(backendId, cutoffEpochExclusive);
    }

    @Override
    public List<MetricBucketRow> rangeScan(@Nullable String backendId, String metricKey, long fromEpochInclusive, long toEpochInclusive) {
        AbstractSQLDatabaseAccessor sql = accessorSupplier.get();
        // Collections.emptyList() is immutable, so callers must not add to the returned list.
        if (sql == null) return Collections.emptyList();
        return sql.queryMetricBuckets(backendId, metricKey, fromEpochInclusive, toEpochInclusive);
    }
}
