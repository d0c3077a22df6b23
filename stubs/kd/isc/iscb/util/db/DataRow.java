// Replacement of the base library: one row of a query, by lower-case column label.
package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {

    private final Map<String, Object> values;

    public DataRow(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
