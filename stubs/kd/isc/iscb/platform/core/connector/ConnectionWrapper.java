// Replacement of the base library: a connection to an outside system, closed without checked errors.
package kd.isc.iscb.platform.core.connector;

import java.util.List;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.io.ObjectReader;

public abstract class ConnectionWrapper implements AutoCloseable {

    /** The schema of a table: its columns, primary key and quoted name. */
    public abstract Schema getTable(String tableName);

    public abstract ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types);

    /** The quote of names in this system's SQL. */
    public abstract String getQuot();

    public abstract QueryFactory getFactory();

    @Override
    public abstract void close();
}
