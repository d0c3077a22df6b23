// Replacement of the base library: a column, from JDBC-style metadata (COLUMN_NAME, DATA_TYPE, ...).
package kd.isc.iscb.util.db;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class Column {

    private final String name;
    private final int dataType;
    private final String quote;

    /** index: the column's position, from 0; quote: the system's quote of names. */
    public Column(Map<String, Object> meta, int index, String quote) {
        this.name = D.s(meta.get("COLUMN_NAME"));
        this.dataType = D.i(meta.get("DATA_TYPE"));
        this.quote = quote == null ? "" : quote;
    }

    public String getName() {
        return name;
    }

    /** The java.sql.Types code. */
    public int getDataType() {
        return dataType;
    }

    /** The quoted name, as a query names the column. */
    public String getBinding() {
        return quote + name + quote;
    }
}
