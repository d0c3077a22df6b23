// Replacement of the base library: a connection to a system's database over JDBC.
package kd.isc.iscb.platform.core.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.GeneralSchema;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class JdbcConnectionWrapper extends ConnectionWrapper {

    private final Connection connection;
    private final QueryFactory factory;

    public JdbcConnectionWrapper(Connection connection, QueryFactory factory) {
        this.connection = connection;
        this.factory = factory;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public Schema getTable(String tableName) {
        try {
            DatabaseMetaData md = connection.getMetaData();
            String name = tableName;
            for (String n : new String[] {tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                try (ResultSet rs = md.getTables(null, null, n, null)) {
                    if (rs.next()) {
                        name = rs.getString("TABLE_NAME");
                        break;
                    }
                }
            }
            List<Column> columns = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, null, name, null)) {
                while (rs.next()) {
                    Map<String, Object> meta = new HashMap<>();
                    for (String k : new String[] {"COLUMN_NAME", "IS_NULLABLE", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "TYPE_NAME"}) {
                        meta.put(k, rs.getObject(k));
                    }
                    columns.add(new Column(meta, columns.size(), getQuot()));
                }
            }
            if (columns.isEmpty()) {
                throw new IscBizException("表不存在：" + tableName);
            }
            return new GeneralSchema(columns, null, getQuot() + name + getQuot());
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    @Override
    public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
        return DbUtil.executeQuery(connection, sql, values, types);
    }

    @Override
    public String getQuot() {
        try {
            return connection.getMetaData().getIdentifierQuoteString().trim();
        } catch (SQLException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    @Override
    public QueryFactory getFactory() {
        return factory;
    }

    /** Whether the database counts the rows of a query (select count(*) from (...)). */
    public boolean supportsExecuteCount() {
        return true;
    }

    @Override
    public void close() {
        DbUtil.close(connection);
    }
}
