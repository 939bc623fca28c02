/*
 * A DataSource with close and isClosed plus active and idle counts, which default to zero.
 */
package io.github.garmerio.database.api;

import javax.sql.DataSource;

public interface CloseableDataSource extends DataSource, AutoCloseable {
    @Override
    void close();

    boolean isClosed();

    default int getActiveCount() { return 0; }
    default int getIdleCount() { return 0; }
}
