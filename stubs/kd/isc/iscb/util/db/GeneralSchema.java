// Replacement of the base library: a schema given by its columns.
package kd.isc.iscb.util.db;

import java.util.List;

public class GeneralSchema implements Schema {

    private final List<Column> columns;
    private final String quotedName;

    public GeneralSchema(List<Column> columns, String primaryKey, String quotedName) {
        this.columns = columns;
        this.quotedName = quotedName;
    }

    @Override
    public String getQuotedName() {
        return quotedName;
    }

    @Override
    public Column getField(String name) {
        for (Column c : columns) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }
}
